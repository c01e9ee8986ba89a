/*
 * Authenticates username and password logins within Spring Security's
 * AbstractUserDetailsAuthenticationProvider flow. The base class calls retrieveUser, which asks
 * the Toro connector for the user with both username and password. It then runs the
 * pre-authentication checks set in init on the result, then additionalAuthenticationChecks, left
 * empty. The pre-checks add a trusted-device rule to the usual locked, disabled and expired
 * checks, and the first one that fails ends the login with its exception.
 */
package de.braretix.authorization.oauth2

import de.braretix.authorization.connector.ToroConnector
import de.braretix.authorization.trusteddevice.TrustedDeviceService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.security.authentication.AccountExpiredException
import org.springframework.security.authentication.DisabledException
import org.springframework.security.authentication.LockedException
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.core.userdetails.UserDetailsChecker
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.stereotype.Component

@Component
class JustAuthenticationProvider(
    val toroConnector: ToroConnector,
    trustedDeviceService: TrustedDeviceService,
) : AbstractUserDetailsAuthenticationProvider() {

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(JustAuthenticationProvider::class.java)
    }

    init {
        // Replaces the base class's default pre-checks; the checks run in the order locked,
        // disabled, expired, then trusted device.
        preAuthenticationChecks = UserDetailsChecker { user: UserDetails ->
            if (!user.isAccountNonLocked) {
                LOG.debug("Failed to authenticate since user account is locked")
                // messages is the base class's message source accessor; the second argument is the
                // text used when no localized message is found.
                throw LockedException(messages.getMessage("AbstractUserDetailsAuthenticationProvider.locked",
                    "User account is locked"))
            }
            if (!user.isEnabled) {
                LOG.debug("Failed to authenticate since user account is disabled")
                throw DisabledException(messages.getMessage("AbstractUserDetailsAuthenticationProvider.disabled",
                    "User is disabled"))
            }
            if (!user.isAccountNonExpired) {
                LOG.debug("Failed to authenticate since user account has expired")
                throw AccountExpiredException(messages.getMessage("AbstractUserDetailsAuthenticationProvider.expired",
                    "User account has expired"))
            }

            // a locked-out account may still log in from a trusted device
            if (!trustedDeviceService.accountMayLogIn(user)) {
                LOG.debug("Failed to authenticate since user account has expired")
                throw LockedException("Account is locked and has no valid trusted device cookie: " + user.username)
            }
        }

    }

    override fun additionalAuthenticationChecks(userDetails: UserDetails?,
                                                authentication: UsernamePasswordAuthenticationToken?) {
        // no checks beyond the pre-authentication checks
    }

    /**
     * Made public, so code outside the base class can call it too; it reduces the token to its
     * credentials as text and hands them to the two-argument overload.
     */
    public override fun retrieveUser(username: String,
                              authentication: UsernamePasswordAuthenticationToken): JustUser {
        return retrieveUser(username, authentication.credentials.toString())
    }

    fun retrieveUser(username: String, password: String): JustUser {
        // A null from the connector becomes UsernameNotFoundException, which the base class by
        // default turns into BadCredentialsException, so the caller cannot tell an unknown user
        // from a wrong password.
        return toroConnector.retrieveUser(username, password) ?: throw UsernameNotFoundException("null returned from toro when trying to load user $username.")
    }
}
