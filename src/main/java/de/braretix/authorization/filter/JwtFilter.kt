package de.braretix.authorization.filter

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.JustUser
import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter
import de.braretix.jwtfilter.JwtAuthenticationToken
import de.braretix.jwtfilter.verifier.JwtVerifier
import jakarta.servlet.FilterChain
import jakarta.servlet.ServletRequest
import jakarta.servlet.ServletResponse
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler
import org.springframework.security.web.savedrequest.HttpSessionRequestCache
import org.springframework.security.web.savedrequest.SavedRequest

/**
 * Filter that acts on any Jwt authentication attempt in the chain. If the Jwt
 * is valid and a request was saved, it authenticates the user and redirects
 * to the saved request or a default route.
 */
class JwtFilter internal constructor(
    jwtVerifier: JwtVerifier,
    private val defaultTargetUrl: String
) : JwtAuthenticationProcessingFilter(jwtVerifier) {

    // cache of the requests Spring Security saved before authentication
    val requestCache = HttpSessionRequestCache()

    /**
     * The parent filter authenticates the JWT, then this method may swap the result for a session
     * login and redirect.
     */
    override fun doFilter(
        req: ServletRequest, res: ServletResponse, chain: FilterChain
    ) {
        // dummy chain since we do not want the parent filter to continue
        // the chain; it is continued from here instead
        val noOpFilterChain: FilterChain = FilterChain { rq, rs -> }
        // The parent filter stores its JwtAuthenticationToken in the security context, which is
        // read back below.
        super.doFilter(req, res, noOpFilterChain)

        val authentication: Authentication? =
            SecurityContextHolder.getContext().authentication
        // Only a JWT login is converted; other authentications pass through unchanged.
        if (authentication is JwtAuthenticationToken) {
            val savedRequest = requestCache.getRequest(
                req as HttpServletRequest,
                res as HttpServletResponse
            )
            // Without a saved request there is nowhere to go back to, so the JWT authentication
            // stays as it is.
            if (savedRequest != null) {
                val principal = authentication.principal
                // The claim must hold a typed tenant id such as "TENANT,<uuid>"; a missing claim
                // becomes the string "null" and fails parsing with IdParseException.
                val tenantId = TenantId.fromString(authentication.customJwtClaims[TenantId.jsonKey].toString())
                // Throws if the principal is null; the principal must also be a typed profile id.
                val profileId = ProfileId.fromString(principal!!)
                val authorities = listOf(SimpleGrantedAuthority("ROLE_USER"))
                val justUser = JustUser(
                    profileId, tenantId, principal.toString(),null, authorities, true, true, true, true)
                val newAuth =
                    UsernamePasswordAuthenticationToken.authenticated(
                        justUser,
                        null,
                        listOf(SimpleGrantedAuthority("ROLE_USER"))
                    )
                // Replaces the JWT token so later code sees a JustUser principal with ROLE_USER.
                SecurityContextHolder.getContext().authentication = newAuth
                val successHandler = SavedRequestAwareAuthenticationSuccessHandler()
                successHandler.setDefaultTargetUrl(defaultTargetUrl)
                // Redirects to the saved request, or to defaultTargetUrl when the handler finds
                // none.
                successHandler.onAuthenticationSuccess(req, res, newAuth)
            }
        }

        // new logic for continuation of request, now with the JWT
        chain.doFilter(req, res)
    }
}
