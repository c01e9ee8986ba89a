// Stand-in for the maker's de.braretix.jwtfilter library, written from its callers in this project.
package de.braretix.jwtfilter.generator

import org.jose4j.jwt.JwtClaims

/**
 * Collects the claims of a token; issued-at and the token id are added when it is built.
 */
class JwtClaimsBuilder {
    private var subject: String? = null
    private var lifetimeMinutes: Long = 0
    private val customClaims = mutableMapOf<String, Any>()

    fun withSubject(subject: String) = apply { this.subject = subject }

    fun withLifetime(minutes: Long) = apply { this.lifetimeMinutes = minutes }

    fun withCustomClaim(name: String, value: Any) = apply { customClaims[name] = value }

    fun build(): JwtClaims = JwtClaims().also { claims ->
        subject?.let { claims.subject = it }
        claims.setIssuedAtToNow()
        claims.setGeneratedJwtId()
        claims.setExpirationTimeMinutesInTheFuture(lifetimeMinutes.toFloat())
        customClaims.forEach { (name, value) -> claims.setClaim(name, value) }
    }
}
