/*
 * Runs a two-step login: a password POST to /login and, when the user needs MFA, a code POST to
 * /totp/login. After a valid password, such a user gets an unauthenticated TOTPAuthentication
 * carrying the remember choice, and it is saved in the session like a finished login. On the next
 * request, attemptAuthentication finds that token, attaches the submitted code and passes it back
 * to the authentication manager. A failed code step redirects to the TOTP page, and every other
 * failure redirects to the login page.
 */
package de.braretix.authorization.totp

import de.braretix.authorization.oauth2.JustUser

import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import org.springframework.http.HttpMethod
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.core.Authentication
import org.springframework.security.core.AuthenticationException
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy
import org.springframework.security.web.context.HttpSessionSecurityContextRepository
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher
import org.springframework.security.web.util.matcher.RequestMatchers

class TOTPAwareUsernamePasswordAuthenticationFilter(
    val totpAuthenticationService: TOTPAuthenticationService,
    authenticationManager: AuthenticationManager,
    totpAuthenticationSuccessHandler: TOTPAuthenticationSuccessHandler,
    val rememberMeServices: TOTPAwareRememberMeService
) : UsernamePasswordAuthenticationFilter(authenticationManager) {
    init {
        val pathPatternRequestMatcherBuilder = PathPatternRequestMatcher.withDefaults()
        setRequiresAuthenticationRequestMatcher(RequestMatchers.anyOf(
            pathPatternRequestMatcherBuilder.matcher(HttpMethod.POST, "/login"),
            pathPatternRequestMatcherBuilder.matcher(HttpMethod.POST, "/totp/login")
        ))
        setAuthenticationSuccessHandler(totpAuthenticationSuccessHandler)
        setRememberMeServices(rememberMeServices)
        setAuthenticationFailureHandler(SimpleUrlAuthenticationFailureHandler("/login?error"))
        // Changes the session id after each successful step, for the password step and the code
        // step alike.
        setSessionAuthenticationStrategy(ChangeSessionIdAuthenticationStrategy())
        // Keeps the context in the HTTP session, which is how a pending TOTP token survives until
        // the code request.
        setSecurityContextRepository(HttpSessionSecurityContextRepository())
    }

    /**
     * Used only for TOTPAuthenticationException, so a wrong code sends the user back to the code
     * page instead of restarting the login.
     */
    val totpAuthenticationFailureHandler = SimpleUrlAuthenticationFailureHandler("/totp/login?error=wrong_code")

    override fun attemptAuthentication(
        request: HttpServletRequest,
        response: HttpServletResponse
    ): Authentication? {
        val context = SecurityContextHolder.getContext()
        if (context != null) {
            val authentication = context.authentication
            // Only a pending, unauthenticated token triggers the code path, whichever of the two
            // paths matched. Otherwise the username and password are read as usual.
            if (authentication is TOTPAuthentication && !authentication.authenticated) {
                val code = request.getParameter("code")
                authentication.code = code
                return authenticationManager.authenticate(authentication)
            }
        }
        return super.attemptAuthentication(request, response)
    }

    override fun successfulAuthentication(
        request: HttpServletRequest,
        response: HttpServletResponse,
        chain: FilterChain,
        authentication: Authentication
    ) {
        when (authentication) {
            is TOTPAuthentication -> super.successfulAuthentication(request, response, chain, authentication)
            else -> {
                // Assumes that password logins produce a JustUser principal; any other principal
                // throws ClassCastException here.
                val justUser = authentication.principal as JustUser
                if (totpAuthenticationService.isMFARequired(justUser)) {
                    // The remember-me parameter is read now because it arrives with the password
                    // form. The base class then calls loginSuccess with the unauthenticated token,
                    // which stores nothing.
                    val remember = rememberMeServices.rememberMeRequested(request)
                    // not yet authenticated until the TOTP code has been checked
                    val totpToken = TOTPAuthentication(authentication, remember = remember)
                    super.successfulAuthentication(request, response, chain, totpToken)
                } else {
                    super.successfulAuthentication(request, response, chain, authentication)
                }
            }
        }
    }

    override fun unsuccessfulAuthentication(
        request: HttpServletRequest,
        response: HttpServletResponse,
        failed: AuthenticationException?
    ) {
        when (failed) {
            is TOTPAuthenticationException -> totpAuthenticationFailureHandler.onAuthenticationFailure(request, response, failed)
            else -> super.unsuccessfulAuthentication(request, response, failed)
        }
    }
}
