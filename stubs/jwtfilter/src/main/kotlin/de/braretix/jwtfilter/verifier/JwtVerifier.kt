// Stand-in for the maker's de.braretix.jwtfilter library, written from its callers in this project.
package de.braretix.jwtfilter.verifier

import de.braretix.jwtfilter.keys.PublicKeyCache
import org.jose4j.jwt.JwtClaims
import org.jose4j.jwt.consumer.JwtConsumerBuilder

/**
 * Extra rules a token must meet besides a valid signature and expiry.
 */
class JwtVerificationConstraintBuilder {
    var requireSubject = false
        private set

    fun withRequireSubject() = apply { requireSubject = true }
}

/**
 * Decrypts a token with the private key and checks its signature with the public key; a bad or
 * expired token throws InvalidJwtException.
 */
class JwtVerifier(private val keys: PublicKeyCache) {

    fun verify(constraints: JwtVerificationConstraintBuilder, token: String): JwtClaims {
        val builder = JwtConsumerBuilder()
            .setDecryptionKey(keys.privateKey())
            .setVerificationKey(keys.publicKey())
            .setRequireExpirationTime()
        if (constraints.requireSubject) builder.setRequireSubject()
        return builder.build().processToClaims(token)
    }
}

object JwtVerifiers {
    fun createEncryptedTokenVerifier(keys: PublicKeyCache) = JwtVerifier(keys)
}
