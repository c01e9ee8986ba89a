/*
 * Changes how Spring Security handles access denial while the user is only TOTP-authenticated.
 * Such users are redirected to the TOTP login page. Every other denial falls back to the standard
 * handler, which uses the error page set at construction.
 */
package de.braretix.authorization.totp

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.access.AccessDeniedHandlerImpl
import org.springframework.security.web.savedrequest.HttpSessionRequestCache
import org.springframework.security.web.savedrequest.RequestCache

class TotpAwareAccessDeniedHandler : AccessDeniedHandlerImpl() {
    val redirectHandler = DefaultRedirectStrategy()
    val requestCache: RequestCache = HttpSessionRequestCache()

    init {
        // Without an error page, the parent handler would only send a 403 status and would not
        // forward to /error.
        this.setErrorPage("/error")
    }

    override fun handle(request: HttpServletRequest, response: HttpServletResponse, accessDeniedException: AccessDeniedException) {
        val authentication = SecurityContextHolder.getContext().authentication

        // The check uses the authentication in the current security context, not the exception. A
        // TOTPAuthentication means the second factor is still outstanding.
        if (authentication is TOTPAuthentication) {
            this.redirectHandler.sendRedirect(request, response, "/totp/login")
        } else {
            super.handle(request, response, accessDeniedException)
        }
    }
}
