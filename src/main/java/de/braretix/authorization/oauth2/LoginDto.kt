package de.braretix.authorization.oauth2

/**
 * Body of toro's POST /auth/login/.
 */
data class LoginDto(val username: String, val password: String)
