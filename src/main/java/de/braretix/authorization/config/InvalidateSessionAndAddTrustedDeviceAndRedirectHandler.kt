/*
 * Answers a successful authorization code request with a redirect to the client, after ending the
 * login session and letting the trusted-device handler act on the same request and response.
 */
package de.braretix.authorization.config

import de.braretix.authorization.trusteddevice.TrustedDeviceAuthenticationHandler
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.nio.charset.StandardCharsets
import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.util.StringUtils
import org.springframework.web.util.UriComponentsBuilder
import org.springframework.web.util.UriUtils

/**
 * Response of the authorization endpoint: the login session ends once the code is issued, the
 * device is marked trusted, and the client gets its code and state at its redirect URI.
 */
class InvalidateSessionAndAddTrustedDeviceAndRedirectHandler(
    private val trustedDeviceAuthenticationHandler: TrustedDeviceAuthenticationHandler,
) : AuthenticationSuccessHandler {

    /**
     * Holds no per-request state, so this one instance serves every request.
     */
    private val redirectStrategy = DefaultRedirectStrategy()

    override fun onAuthenticationSuccess(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication,
    ) {
        // The cast throws for any other Authentication type, so this handler only fits the
        // authorization endpoint, whose token carries the redirect URI and the issued code.
        val authorizationCodeRequest = authentication as OAuth2AuthorizationCodeRequestAuthenticationToken
        // Passing false keeps getSession from creating a session only to invalidate it; with no
        // session this line does nothing.
        request.getSession(false)?.invalidate()
        // Runs before sendRedirect commits the response, so the trusted-device handler can still
        // add cookies to it.
        trustedDeviceAuthenticationHandler.onAuthenticationSuccess(request, response, authorizationCodeRequest)
        // Both values are set once the code request is authenticated, and !! throws if either is
        // null; any query parameters already in the redirect URI are kept, and code is appended.
        val uriBuilder = UriComponentsBuilder.fromUriString(authorizationCodeRequest.redirectUri!!)
            .queryParam(OAuth2ParameterNames.CODE, authorizationCodeRequest.authorizationCode!!.tokenValue)
        // A null or blank state is left out rather than sent empty.
        if (StringUtils.hasText(authorizationCodeRequest.state)) {
            // Encoded here, so the URI is built as already encoded.
            uriBuilder.queryParam(OAuth2ParameterNames.STATE, UriUtils.encode(authorizationCodeRequest.state!!, StandardCharsets.UTF_8))
        }
        // For example, state "a b" goes out as state=a%20b, encoded once and not again by the
        // builder.
        redirectStrategy.sendRedirect(request, response, uriBuilder.build(true).toUriString())
    }
}
