/*
 * Renders the login page or sends the user on when no form is needed. GET /login reads the current
 * authentication from SecurityContextHolder and the saved request from the session. A fully
 * authenticated user is redirected to systemDomainPrefix, and a pending TOTPAuthentication goes to
 * /totp/login. Otherwise the model gets a dev flag, the CSRF token and a mobile-client flag, and
 * the shared "login" template is returned.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.JustOauthClients
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.totp.TOTPAuthentication
import de.braretix.jwtfilter.JwtAuthenticationToken
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import jakarta.servlet.http.HttpSession
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.env.Environment
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler
import org.springframework.security.web.csrf.CsrfToken
import org.springframework.security.web.savedrequest.SavedRequest
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.ui.set
import org.springframework.web.bind.annotation.GetMapping

/**
 * StandardController also uses this template name, so both controllers render the same page.
 */
const val DEFAULT_TEMPLATE = "login"

@Controller
class LoginController(
    val env: Environment,
    @Value("\${just.common.system.domainprefix}") val systemDomainPrefix: String
) {
    /**
     * One redirect strategy is created per controller and reused for every request.
     */
    val defaultRedirectStrategy = DefaultRedirectStrategy()

    @GetMapping("/login")
    fun login(
        model: Model,
        csrfToken: CsrfToken,
        session: HttpSession,
        request: HttpServletRequest,
        response: HttpServletResponse
    ): String? {
        // An authentication object is expected here, for example an anonymous one, because it is
        // read without a null check below.
        val auth = SecurityContextHolder.getContext().authentication
        // Spring's request cache stores the request that triggered the login under this session
        // key; it is null when /login was opened directly.
        val savedRequest = session.getAttribute("SPRING_SECURITY_SAVED_REQUEST") as SavedRequest?
        if (isAuthenticatedUser(auth) && !response.isCommitted) {

            val successHandler = SavedRequestAwareAuthenticationSuccessHandler()

            // Because the default URL is always used, the saved request is ignored, and every
            // already-authenticated user lands on systemDomainPrefix.
            successHandler.setDefaultTargetUrl(systemDomainPrefix)
            successHandler.setAlwaysUseDefaultTargetUrl(true)

            successHandler.onAuthenticationSuccess(request, response, auth)
        }

        // This requires isAuthenticated to be false and the first branch requires it true, so at
        // most one of the two redirects fires.
        if (!auth.isAuthenticated && auth is TOTPAuthentication) {
            defaultRedirectStrategy.sendRedirect(request, response, "/totp/login")
        }
        // After a redirect, here or earlier in the filter chain, no page is rendered.
        if (response.isCommitted) return null

        // devMode is true only when "dev" is among the active profiles.
        model["devMode"] = env.activeProfiles.contains("dev")
        model["csrf"] = csrfToken.token

        // The flag is true when the saved redirect URL contains the mobile client id anywhere, for
        // example as a query parameter; with no saved request it is false.
        val isMobileClient =
                savedRequest != null && savedRequest.redirectUrl?.contains(JustOauthClients.JUST_TORO_MOBILE_LOGIN_CLIENT_ID) ?: false
        model["isMobileClient"] = isMobileClient

        return DEFAULT_TEMPLATE
    }

    /**
     * An anonymous token also reports isAuthenticated as true, so the type and principal checks
     * keep anonymous visitors out.
     */
    private fun isAuthenticatedUser(auth: Authentication) =
        auth.isAuthenticated &&
                (auth is UsernamePasswordAuthenticationToken ||
                        auth is JwtAuthenticationToken ||
                        auth.principal is JustUser)
}
