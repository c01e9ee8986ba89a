/*
 * Decides where the browser goes after an authentication step succeeds. A token that is not a
 * TOTPAuthentication, or one already marked authenticated, goes to the saved request, or else to
 * the configured domain prefix. A TOTPAuthentication that is not yet authenticated, meaning its
 * code is still pending, is always sent to /totp/login.
 */
package de.braretix.authorization.totp

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.beans.factory.annotation.Value
import org.springframework.security.core.Authentication
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler
import org.springframework.stereotype.Component

@Component
class TOTPAuthenticationSuccessHandler(
    @Value("\${just.common.system.domainprefix}")
    private val systemDomainPrefix: String,
) : AuthenticationSuccessHandler {

    override fun onAuthenticationSuccess(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication
    ) {
        if (authentication !is TOTPAuthentication || authentication.authenticated) {
            val handler = SavedRequestAwareAuthenticationSuccessHandler()
            handler.setDefaultTargetUrl(systemDomainPrefix)
            handler.onAuthenticationSuccess(request, response, authentication)
        } else {
            // With setAlwaysUseDefaultTargetUrl, any saved request or target parameter is ignored,
            // so this redirect only ever goes to /totp/login.
            val successHandler = SimpleUrlAuthenticationSuccessHandler("/totp/login")
            successHandler.setAlwaysUseDefaultTargetUrl(true)
            successHandler.onAuthenticationSuccess(request, response, authentication)
        }
    }
}
