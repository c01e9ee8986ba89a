/*
 * Decides whether an account may log in by combining its lock state with a trusted-device cookie
 * from the current request, and records failed logins. The count from AccountFailedLoginService is
 * passed to AccountLockService, which may set a lock. Issuing and checking tokens is left to
 * TrustedDeviceTokenService.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.JustUserDetailService
import java.time.Duration
import org.slf4j.LoggerFactory
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.stereotype.Service
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes
import org.springframework.web.util.WebUtils

@Service
class TrustedDeviceService(
    private val accountFailedLoginService: AccountFailedLoginService,
    private val accountLockService: AccountLockService,
    private val trustedDeviceTokenService: TrustedDeviceTokenService,
    private val userDetailService: JustUserDetailService
) {

    companion object {
        /**
         * Name of the cookie that is read here and written by TrustedDeviceAuthenticationHandler.
         */
        const val TRUSTED_DEVICE = "trusted-device"
        private val LOG = LoggerFactory.getLogger(TrustedDeviceService::class.java)
    }

    fun countFailedAuthentication(attemptingUser: String) {
        val user = userDetailService.loadUserByUsername(attemptingUser)
        val failedLoginCount = accountFailedLoginService.countFailedLoginAttempt(user.profileId)
        LOG.info("Failed login attempt. {}", failedLoginCount.toString())
        accountLockService.lockAccountIfNecessary(failedLoginCount)
    }

    fun accountMayLogIn(loginNameOrEmail: String): Boolean {
        val user = userDetailService.loadUserByUsername(loginNameOrEmail)
        return accountMayLogIn(user)
    }

    fun accountMayLogIn(user: UserDetails): Boolean {
        return (user as? JustUser)?.let { accountMayLogIn(it) } ?: accountMayLogIn(user.username)
    }

    /**
     * A locked account may still log in from a device whose cookie holds a valid token for the
     * same profile. Without a cookie the lock alone decides, and an unlocked account is always
     * allowed.
     */
    private fun accountMayLogIn(user: JustUser): Boolean {
        val accountIsLocked = accountLockService.isAccountLocked(user.profileId)
        getCurrentTrustedDeviceCookie()?.let {
            if (accountIsLocked)
                return trustedDeviceTokenService.isTokenValidForUser(it, user.profileId)
        }
        return !accountIsLocked
    }

    fun issueTrustedDeviceToken(profileId: ProfileId, lifetime: Duration): String? {
        return trustedDeviceTokenService.issueToken(profileId, lifetime)
    }

    fun getCurrentTrustedDeviceCookie(): String? {
        val requestAttributes = RequestContextHolder.getRequestAttributes()
        // Outside a servlet request no request attributes are bound, so no cookie can be read and
        // null is returned.
        if (requestAttributes is ServletRequestAttributes) {
            val request = requestAttributes.request
            val trustedDeviceCookie = WebUtils.getCookie(request, TRUSTED_DEVICE)
            return trustedDeviceCookie?.value
        }
        return null
    }
}
