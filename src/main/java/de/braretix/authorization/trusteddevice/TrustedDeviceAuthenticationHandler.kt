/*
 * Issues a trusted-device cookie after a successful login and passes failed logins to the failure
 * counter. On success, a JWT for the authenticated profile is requested from TrustedDeviceService
 * and returned in a Set-Cookie header. Failure events from Spring Security are sent to
 * countFailedAuthentication by user name, which can lead to an account lock.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.totp.TOTPAuthentication
import de.braretix.authorization.totp.TOTPAuthenticationException
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.time.Duration
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.event.EventListener
import org.springframework.http.HttpHeaders
import org.springframework.http.ResponseCookie
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent
import org.springframework.security.authentication.event.AuthenticationFailureCredentialsExpiredEvent
import org.springframework.security.authentication.event.AuthenticationFailureDisabledEvent
import org.springframework.security.authentication.event.AuthenticationFailureExpiredEvent
import org.springframework.security.authentication.event.AuthenticationFailureLockedEvent
import org.springframework.security.core.Authentication
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.stereotype.Service

@Service
class TrustedDeviceAuthenticationHandler(
    private val trustedDeviceService: TrustedDeviceService,
    @param:Value("\${just.security.trusteddevicecookie.maxAgeInDays:30}")
    val cookieMaxAgeInDays: Long
) : AuthenticationSuccessHandler {

    /**
     * The principal must be a JustUser, or the cast throws ClassCastException. The result is null
     * when the token service could not sign a token.
     */
    private fun createDeviceCookieTokenFromAuthentication(successfulAuthentication: Authentication): String? {
        val profileId = (successfulAuthentication.principal as JustUser).profileId
        val duration = Duration.ofDays(cookieMaxAgeInDays)
        return trustedDeviceService.issueTrustedDeviceToken(profileId, duration)
    }

    fun addCookie(
        response: HttpServletResponse,
        authentication: Authentication
    ) {
        // If token creation returned null, no cookie is written and the login completes without
        // trusted-device status.
        createDeviceCookieTokenFromAuthentication(authentication)?.let {
            val cookie = ResponseCookie
                .from(TrustedDeviceService.TRUSTED_DEVICE, it)
                .maxAge(Duration.ofDays(cookieMaxAgeInDays))
                .secure(true)
                .httpOnly(true)
                .path("/")
                .build()
            response.addHeader(HttpHeaders.SET_COOKIE, cookie.toString())
        }
    }

    override fun onAuthenticationSuccess(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication
    ) {
        if (authentication.principal is UsernamePasswordAuthenticationToken) {
            addCookie(response, authentication.principal as UsernamePasswordAuthenticationToken)
        } else if (authentication.principal is TOTPAuthentication) {
            // For a TOTP login the cookie is set only after the second factor has succeeded, using
            // the initial authentication held inside the TOTP object.
            authentication.principal.let {
                if (it is TOTPAuthentication && it.authenticated) {
                    addCookie(response, it.initial)
                }
            }
        }
    }

    @EventListener(
        classes = [
            AuthenticationFailureBadCredentialsEvent::class,
            AuthenticationFailureLockedEvent::class,
            AuthenticationFailureExpiredEvent::class,
            AuthenticationFailureDisabledEvent::class,
            AuthenticationFailureCredentialsExpiredEvent::class,
            TOTPAuthenticationException::class
        ]
    )
    /**
     * The event's authentication name is the login name that was tried, which TrustedDeviceService
     * resolves to a profile before counting the failure.
     */
    fun handleAuthenticationFailure(event: AbstractAuthenticationFailureEvent) {
        trustedDeviceService.countFailedAuthentication(event.authentication.name)
    }
}
