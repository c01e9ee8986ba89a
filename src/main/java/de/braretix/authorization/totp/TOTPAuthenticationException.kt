package de.braretix.authorization.totp

import org.springframework.security.core.AuthenticationException

/**
 * The TOTP step failed: no code, no device or a wrong code.
 */
class TOTPAuthenticationException(message: String) : AuthenticationException(message)
