/*
 * Extends Spring's persistent-token remember-me in three ways. A token is issued only after a
 * completed second-factor login when one is pending. No token is issued for authenticated users
 * without a tenant. A cookie presented again within ten seconds resolves to the same user.
 * Successful logins go through loginSuccess into the base class's token storage, while incoming
 * cookies go through processAutoLoginCookie, which checks and fills a short-lived cache around the
 * base lookup.
 */
package de.braretix.authorization.totp

import com.github.benmanes.caffeine.cache.Caffeine
import com.google.common.annotations.VisibleForTesting

import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.JustUserDetailService
import de.braretix.authorization.token.RememberMeTokenRepository

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import java.time.Duration

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.security.core.Authentication
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.web.authentication.rememberme.CookieTheftException
import org.springframework.security.web.authentication.rememberme.InvalidCookieException
import org.springframework.security.web.authentication.rememberme.PersistentTokenBasedRememberMeServices
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException

class TOTPAwareRememberMeService(
    key: String,
    userDetailService: JustUserDetailService,
    rememberMeTokenRepository: RememberMeTokenRepository
) : PersistentTokenBasedRememberMeServices(
    key,
    userDetailService,
    rememberMeTokenRepository
) {

    /**
     * Maps series plus token to the resolved user for ten seconds after each write. The base class
     * issues a new token on each successful cookie login, so a second request still carrying the
     * old cookie would otherwise meet a token mismatch. A hit here returns the cached user without
     * touching the repository.
     */
    val cookieCache = Caffeine.newBuilder()
        .expireAfterWrite(Duration.ofSeconds(10))
        .build<String, UserDetails>()

    override fun loginSuccess(
        request: HttpServletRequest,
        response: HttpServletResponse,
        successfulAuthentication: Authentication
    ) {
        when {
            successfulAuthentication.isAuthenticated && successfulAuthentication.principal is JustUser
                    && (successfulAuthentication.principal as JustUser).tenantId == null -> {
                // no remember me for users without a tenant
                return
            }
            // we should only store remember me if we successfully authenticated with TOTP
            successfulAuthentication is TOTPAuthentication -> {
                // Calls onLoginSuccess directly, skipping the base check of the request parameter,
                // because the remember choice was captured in the token at the password step. A
                // pending, unauthenticated token stores nothing.
                if (successfulAuthentication.remember
                    && successfulAuthentication.authenticated) {
                    super.onLoginSuccess(request, response, successfulAuthentication)
                }
            }
            else -> super.loginSuccess(request, response, successfulAuthentication)
        }
    }

    /**
     * Synchronized so that the cache check, the base lookup and its token rotation run as one step
     * per service instance. Concurrent requests with the same cookie wait here and then get the
     * cached user.
     */
    @Synchronized
    override fun processAutoLoginCookie(
        cookieTokens: Array<String>,
        request: HttpServletRequest,
        response: HttpServletResponse
    ): UserDetails? {
        // A cookie that does not hold exactly series and token is invalid, as in the base class.
        if (cookieTokens.size != 2) throw InvalidCookieException("Cookie token did not contain 2 tokens")
        val cacheKey = cookieTokens[0] + cookieTokens[1]
        cookieCache.getIfPresent(cacheKey)?.let { return it }
        try {
            val userDetails = super.processAutoLoginCookie(cookieTokens, request, response)
            userDetails?.let {
                cookieCache.put(cacheKey, it)
            }
            return userDetails
        } catch (e: CookieTheftException) {
            // Both failure kinds become InvalidCookieException, which the base autoLogin handles
            // by cancelling the cookie rather than letting the exception propagate.
            LOG.error("caught CookieTheftException - throwing invalid cookie exception to redirect to login page")
            throw InvalidCookieException("caught CookieTheftException")
        } catch (e: RememberMeAuthenticationException) {
            LOG.error("Exception during rememberme logging: ", e)
            throw InvalidCookieException("caught RememberMeAuthenticationException")
        }
    }

    /**
     * Exposes the protected base check, using the configured parameter name, so the filter can
     * read it at the password step.
     */
    fun rememberMeRequested(request: HttpServletRequest): Boolean {
        return super.rememberMeRequested(request, parameter)
    }

    @VisibleForTesting
    fun invalidateCache() {
        cookieCache.invalidateAll()
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(TOTPAwareRememberMeService::class.java)
    }
}
