// Stand-in for the maker's de.braretix.jwtfilter library, written from its callers in this project.
package de.braretix.jwtfilter.generator

import de.braretix.jwtfilter.keys.PublicKeyCache
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers
import org.jose4j.jwe.JsonWebEncryption
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers
import org.jose4j.jws.AlgorithmIdentifiers
import org.jose4j.jws.JsonWebSignature

/**
 * Signs the claims with the private key and encrypts the signed token to the public key, so the
 * result is a JWS nested in a JWE.
 */
class JwtGenerator(private val keys: PublicKeyCache) {

    fun generateJWT(claimsBuilder: JwtClaimsBuilder): String {
        val jws = JsonWebSignature()
        jws.payload = claimsBuilder.build().toJson()
        jws.key = keys.privateKey()
        jws.algorithmHeaderValue = AlgorithmIdentifiers.RSA_USING_SHA256
        val jwe = JsonWebEncryption()
        jwe.algorithmHeaderValue = KeyManagementAlgorithmIdentifiers.RSA_OAEP_256
        jwe.encryptionMethodHeaderParameter = ContentEncryptionAlgorithmIdentifiers.AES_256_GCM
        jwe.contentTypeHeaderValue = "JWT"
        jwe.key = keys.publicKey()
        jwe.payload = jws.compactSerialization
        return jwe.compactSerialization
    }
}

object JwtGenerators {
    fun createEncryptedJwtGenerator(keys: PublicKeyCache) = JwtGenerator(keys)
}
