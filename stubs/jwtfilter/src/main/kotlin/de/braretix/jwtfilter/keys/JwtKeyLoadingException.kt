// Stand-in for the maker's de.braretix.jwtfilter library, written from its callers in this project.
package de.braretix.jwtfilter.keys

/**
 * The key pair is absent or unreadable, so no token can be signed or verified.
 */
class JwtKeyLoadingException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
