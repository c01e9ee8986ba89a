/*
 * Finishes an OIDC logout. It chooses the redirect target and invalidates any existing session. It
 * then logs out of remember-me, clears the JSESSIONID cookie and redirects.
 */
package de.braretix.authorization.config

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.nio.charset.StandardCharsets
import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.server.authorization.oidc.authentication.OidcLogoutAuthenticationToken
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.security.web.authentication.logout.CookieClearingLogoutHandler
import org.springframework.security.web.authentication.rememberme.PersistentTokenBasedRememberMeServices
import org.springframework.util.StringUtils
import org.springframework.web.util.UriComponentsBuilder
import org.springframework.web.util.UriUtils

class LogoutSuccessHandler(
    private val rememberMeServices: PersistentTokenBasedRememberMeServices,
    private val defaultRedirectUri: String
) : AuthenticationSuccessHandler {

    override fun onAuthenticationSuccess(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication
    ) {
        // The cast throws ClassCastException if any other Authentication type reaches this
        // handler.
        val oidcLogoutAuthentication = authentication as OidcLogoutAuthenticationToken
        // The default stays in use when the logout is unauthenticated or carries no post-logout
        // redirect URI.
        var redirectUri = defaultRedirectUri
        if (oidcLogoutAuthentication.isAuthenticated) {
            if (StringUtils.hasText(oidcLogoutAuthentication.postLogoutRedirectUri)) {
                val uriBuilder = oidcLogoutAuthentication.postLogoutRedirectUri?.let { UriComponentsBuilder.fromUriString(it) }
                if (StringUtils.hasText(oidcLogoutAuthentication.state)) {
                    // The state is percent-encoded before it is added, so "a b" is sent as
                    // state=a%20b.
                    uriBuilder?.queryParam(
                        "state",
                        oidcLogoutAuthentication.state?.let {
                            UriUtils.encode(
                                it,
                                StandardCharsets.UTF_8
                            )
                        }
                    )
                }
                // build(true) treats every part as already encoded, which keeps the state from
                // being encoded a second time.
                redirectUri = uriBuilder?.build(true)?.toUriString() ?: defaultRedirectUri
            }
        }
        // getSession(false) avoids creating a fresh session only to invalidate it.
        request.getSession(false)?.invalidate()
        this.rememberMeServices.logout(request, response, authentication)
        // The cookie is cleared before sendRedirect, which commits the response and leaves later
        // header changes without effect.
        CookieClearingLogoutHandler("JSESSIONID").logout(request, response, authentication)
        DefaultRedirectStrategy().sendRedirect(request, response, redirectUri)
    }
}
