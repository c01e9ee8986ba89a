/*
 * Turns a login that already passed its first factor into an authenticated TOTP token.
 * authenticate hands the submitted code to TOTPAuthenticationService, which throws on a missing or
 * wrong code, then asks TrustedDeviceService whether the account may log in, and builds the result
 * only after both checks pass.
 */
package de.braretix.authorization.totp

import de.braretix.authorization.trusteddevice.TrustedDeviceService
import org.slf4j.LoggerFactory
import org.springframework.security.authentication.AuthenticationProvider
import org.springframework.security.authentication.LockedException
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Service
import org.springframework.util.Assert

@Service
class TOTPAuthenticationManager(
    val totpAuthenticationService: TOTPAuthenticationService,
    val trustedDeviceService: TrustedDeviceService
) : AuthenticationProvider {

    override fun authenticate(authentication: Authentication): Authentication? {
        // Any other Authentication type fails here with an IllegalArgumentException, before the
        // cast below runs.
        Assert.isInstanceOf(
            TOTPAuthentication::class.java,
            authentication,
            "Only TOTPAuthentication is supported"
        )
        val auth = authentication as TOTPAuthentication
        totpAuthenticationService.checkTOTPCodeAndConfirmDevice(auth)

        // Reject accounts that are locked after too many failed logins
        if (!trustedDeviceService.accountMayLogIn(auth.name)) {
            LOG.debug("Failed to authenticate since user account is locked due to too many failed logins")
            throw LockedException("Account is locked and has no valid trusted device cookie: ${auth.name}")
        }

        // The new token copies initial and remember, sets authenticated to true and leaves code
        // null, so the submitted code does not travel any further.
        return TOTPAuthentication(auth.initial, true, auth.remember)
    }

    override fun supports(authentication: Class<*>): Boolean {
        return TOTPAuthentication::class.java.isAssignableFrom(authentication)
    }

    companion object {
        val LOG = LoggerFactory.getLogger(TOTPAuthenticationManager::class.java)
    }
}
