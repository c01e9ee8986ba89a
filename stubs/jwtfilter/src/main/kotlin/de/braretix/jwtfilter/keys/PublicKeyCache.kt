// Stand-in for the maker's de.braretix.jwtfilter library, written from its callers in this project.
package de.braretix.jwtfilter.keys

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Optional

/**
 * Parses the PKCS#8 private and X.509 public RSA key bytes that the providers give, once each.
 */
class PublicKeyCache(
    private val privateKeyProvider: () -> Optional<ByteArray>,
    private val publicKeyProvider: () -> Optional<ByteArray>,
) {
    @Volatile private var privateKey: PrivateKey? = null
    @Volatile private var publicKey: PublicKey? = null

    fun privateKey(): PrivateKey = privateKey ?: parse("private", privateKeyProvider) {
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(it))
    }.also { privateKey = it }

    fun publicKey(): PublicKey = publicKey ?: parse("public", publicKeyProvider) {
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(it))
    }.also { publicKey = it }

    private fun <K> parse(name: String, provider: () -> Optional<ByteArray>, read: (ByteArray) -> K): K {
        val bytes = try {
            provider().orElseThrow { JwtKeyLoadingException("No $name key configured") }
        } catch (e: IllegalArgumentException) {
            throw JwtKeyLoadingException("The $name key is not valid Base64", e)
        }
        return try {
            read(bytes)
        } catch (e: Exception) {
            throw JwtKeyLoadingException("The $name key can not be read", e)
        }
    }
}
