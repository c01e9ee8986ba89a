package de.braretix.authorization.token

/**
 * No JWT could be signed with the configured keys.
 */
class JwtConfigurationException(cause: Throwable) : RuntimeException(cause)
