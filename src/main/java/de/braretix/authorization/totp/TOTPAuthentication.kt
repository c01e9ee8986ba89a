package de.braretix.authorization.totp

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonTypeInfo
import org.springframework.security.core.Authentication
import org.springframework.security.core.CredentialsContainer
import org.springframework.security.core.GrantedAuthority

/**
 * Authentication used during the TOTP login process. If the check of the submitted TOTP code
 * is OK, the system generates a new [TOTPAuthentication] with the [initial] field copied and the
 * [authenticated] field set to `true`.
 *
 * @property initial the previous authentication - we use this property to get the username, the principal,
 *    the details and the authorities.
 * @property authenticated stores whether the system has allowed this user to authenticate with TOTP.
 * @property remember stores whether the user has selected to remember this (TOTP-)device.
 * @property code the TOTP code input by the user - this is stored here for later transmission to the
 *    [TOTPAuthenticationService].
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.CLASS,
    include = JsonTypeInfo.As.PROPERTY
)
/**
 * Jackson reads and writes the fields directly, not the getters, so the overrides below (which
 * delegate to initial) never add properties to the JSON.
 */
@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.ANY)
/**
 * Unknown properties are ignored on read, so JSON that carries extra keys still loads into this
 * class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class TOTPAuthentication(
    val initial: Authentication,
    val authenticated: Boolean = false,
    val remember: Boolean = false,

    var code: String? = null): Authentication, CredentialsContainer {

    override fun isAuthenticated(): Boolean {
        return this.authenticated
    }

    /**
     * The TOTP code acts as the credential. eraseCredentials clears it, so it is not kept once
     * authentication is done.
     */
    override fun getCredentials(): Any? {
        return code
    }

    override fun eraseCredentials() {
        this.code = null
    }

    override fun getAuthorities(): Collection<out GrantedAuthority>? {
        return initial.authorities
    }

    override fun getDetails(): Any? {
        return initial.details
    }

    override fun getPrincipal(): Any? {
        return initial.principal
    }

    /**
     * The flag is passed on to initial, so this object's own authenticated value stays as it was
     * constructed. isAuthenticated keeps returning it.
     */
    override fun setAuthenticated(isAuthenticated: Boolean) {
        initial.isAuthenticated = isAuthenticated
    }

    /**
     * Name, principal, details and authorities all come from initial, so the TOTP step keeps the
     * identity from the first login.
     */
    override fun getName() = initial.name
}
