// Stand-in for the maker's de.braretix.jwtfilter library, written from its callers in this project.
package de.braretix.jwtfilter

import de.braretix.jwtfilter.keys.JwtKeyLoadingException
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder
import de.braretix.jwtfilter.verifier.JwtVerifier
import jakarta.servlet.FilterChain
import jakarta.servlet.ServletRequest
import jakarta.servlet.ServletResponse
import jakarta.servlet.http.HttpServletRequest
import org.jose4j.jwt.ReservedClaimNames
import org.jose4j.jwt.consumer.InvalidJwtException
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.util.matcher.RequestMatcher
import org.springframework.web.filter.GenericFilterBean
import org.springframework.web.util.WebUtils

/**
 * Puts a JwtAuthenticationToken into the security context for a request that carries a valid JWT
 * as "Authorization: Bearer", or in the just-id cookie on the requests the cookie matcher accepts.
 * An invalid token leaves the request unauthenticated; the chain always goes on.
 */
open class JwtAuthenticationProcessingFilter(private val jwtVerifier: JwtVerifier) : GenericFilterBean() {

    private var cookieVerificationMatcher: RequestMatcher = RequestMatcher { false }

    fun applyRequireCookieVerificationMatcher(matcher: RequestMatcher): JwtAuthenticationProcessingFilter {
        cookieVerificationMatcher = matcher
        return this
    }

    override fun doFilter(req: ServletRequest, res: ServletResponse, chain: FilterChain) {
        findToken(req as HttpServletRequest)?.let { authenticate(it) }
        chain.doFilter(req, res)
    }

    private fun findToken(request: HttpServletRequest): String? {
        val header = request.getHeader("Authorization")
        if (header != null && header.startsWith(BEARER_PREFIX)) {
            return header.substring(BEARER_PREFIX.length).trim()
        }
        return if (cookieVerificationMatcher.matches(request)) WebUtils.getCookie(request, JUST_ID_COOKIE)?.value else null
    }

    private fun authenticate(token: String) {
        try {
            val claims = jwtVerifier.verify(JwtVerificationConstraintBuilder().withRequireSubject(), token)
            val customClaims = claims.claimsMap.filterKeys { it !in ReservedClaimNames.INITIAL_REGISTERED_CLAIM_NAMES }
            SecurityContextHolder.getContext().authentication =
                JwtAuthenticationToken(PROFILE_PREFIX + claims.subject, token, customClaims)
        } catch (e: InvalidJwtException) {
            logger.debug("Ignoring an invalid JWT", e)
        } catch (e: JwtKeyLoadingException) {
            logger.error("Could not load the keys to verify a JWT", e)
        }
    }

    companion object {
        private const val BEARER_PREFIX = "Bearer "
        private const val JUST_ID_COOKIE = "just-id"
        private const val PROFILE_PREFIX = "PROFILE,"
    }
}
