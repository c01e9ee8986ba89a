/*
 * Supplies a JustAuthorizationContext to any controller method parameter of that exact type, built
 * from the Spring Security authentication of the current request. resolveArgument dispatches on
 * the token class. A JWT token yields the profile from its principal's string form and an optional
 * tenant from a custom claim. Remember-me and username/password tokens must instead carry a
 * JustUser principal. A missing authentication, an unknown token type or a different principal
 * type each end in UnauthorizedException.
 */
package de.braretix.authorization.config

import de.braretix.authorization.controller.UnauthorizedException
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.JustUser
import de.braretix.jwtfilter.JwtAuthenticationToken
import org.slf4j.LoggerFactory
import org.springframework.core.MethodParameter
import org.springframework.security.authentication.RememberMeAuthenticationToken
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer

class AuthorizationContextResolver : HandlerMethodArgumentResolver {

    /**
     * Compares classes for equality, so a parameter typed as a subtype or supertype of
     * JustAuthorizationContext is not resolved here.
     */
    override fun supportsParameter(parameter: MethodParameter) = JustAuthorizationContext::class.java == parameter.parameterType

    override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?,
    ): JustAuthorizationContext {
        // A null authentication means nobody is logged in; it is rejected before the type
        // dispatch, so the when below never sees null.
        val authentication = SecurityContextHolder.getContext().authentication ?: throw UnauthorizedException("You must be logged in to perform this request.")

        return when (authentication) {
            is JwtAuthenticationToken -> toAuthorizationContext(authentication)
            is RememberMeAuthenticationToken -> toAuthorizationContext(authentication)
            is UsernamePasswordAuthenticationToken -> toAuthorizationContext(authentication)
            else -> {
                // The token class name is only logged; the caller gets an UnauthorizedException
                // with no message.
                LOG.warn("We received an unknown authentication type: ${authentication.javaClass.name}")
                throw UnauthorizedException()
            }
        }
    }

    private fun toAuthorizationContext(token: JwtAuthenticationToken): JustAuthorizationContext {
        return JustAuthorizationContext(getProfileId(token), getTenantId(token))
    }

    /**
     * The principal's string form is parsed as the profile id.
     */
    private fun getProfileId(token: JwtAuthenticationToken) = token.principal.toString().let { ProfileId.fromString(it) }
    /**
     * A missing tenant claim gives a null tenantId rather than an error; a claim value of any type
     * is converted through its toString.
     */
    private fun getTenantId(token: JwtAuthenticationToken) = token.customJwtClaims[TenantId.jsonKey]?.let { TenantId.fromString(it.toString()) }

    /**
     * Remember-me and password logins both take their ids from the JustUser principal; any other
     * principal type is refused.
     */
    private fun toAuthorizationContext(token: RememberMeAuthenticationToken): JustAuthorizationContext {
        val user = token.principal
        return if (user is JustUser) {
            JustAuthorizationContext(user.profileId, user.tenantId)
        } else {
            throw UnauthorizedException("RememberMeAuthenticationToken must contain a JustUser")
        }
    }

    private fun toAuthorizationContext(token: UsernamePasswordAuthenticationToken): JustAuthorizationContext {
        val user = token.principal
        return if (user is JustUser) {
            JustAuthorizationContext(user.profileId, user.tenantId)
        } else {
            throw UnauthorizedException("UsernamePasswordAuthenticationToken must contain a JustUser")
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(AuthorizationContextResolver::class.java)
    }
}
