package de.braretix.authorization.config

import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jose.jwk.source.ImmutableJWKSet
import com.nimbusds.jose.jwk.source.JWKSource
import com.nimbusds.jose.proc.SecurityContext
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import org.springframework.beans.factory.InitializingBean
import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.cloud.endpoint.event.RefreshEvent
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Refresh-scoped so the key properties are re-read on a refresh after afterPropertiesSet stores a
 * generated key.
 */
@RefreshScope
@Configuration
class JwkConfigProperties(
    @Value("\${just.auth.jwk.publicKey:}") var publicKeyString: String?,
    @Value("\${just.auth.jwk.privateKey:}") var privateKeyString: String?,
    @Value("\${just.auth.jwk.id:}") var id: UUID?,
    val configService: ZookeeperConfigService,
    val eventPublisher: ApplicationEventPublisher
) : InitializingBean {

    private fun isValid(): Boolean {
        // All three values are required; a missing or empty one counts as no key, and a new pair
        // is generated.
        if (publicKeyString.isNullOrEmpty() || privateKeyString.isNullOrEmpty() || id == null) {
            return false
        }
        return true
    }

    override fun afterPropertiesSet() {
        // When a key is complete this does nothing; otherwise the stored values replace whatever
        // partial configuration exists.
        if (!isValid()) {
            val generatedRsaKey = SecurityConfig.generateRsaKey()
            val privateKey = generatedRsaKey.private
            val publicKey = generatedRsaKey.public
            val keyId = UUID.randomUUID()
            val encoder = Base64.getEncoder()

            // Public key stored as X.509 bytes and private key as PKCS#8 bytes, Base64-encoded,
            // matching the specs jwkSource decodes with, and kept here for jwkSource.
            configService.store("/just/config/just/auth/jwk/publicKey", encoder.encodeToString(publicKey.encoded).also { publicKeyString = it })
            configService.store("/just/config/just/auth/jwk/privateKey", encoder.encodeToString(privateKey.encoded).also { privateKeyString = it })
            configService.store("/just/config/just/auth/jwk/id", keyId.also { id = it }.toString())

            val refreshEvent =
                RefreshEvent(
                    this,
                    "RefreshEvent",
                    "Refreshing scope"
                )
            // Asks for a scope refresh; while the application is still starting it is ignored,
            // which is why the values are kept above.
            eventPublisher.publishEvent(refreshEvent)
        }
    }

    @Bean
    @RefreshScope
    fun jwkSource(): JWKSource<SecurityContext> {
        val decoder = Base64.getDecoder()
        val kf = KeyFactory.getInstance("RSA")
        // Fails with an exception if either key string is null, empty or not valid Base64 for its
        // spec.
        val privateKey = kf.generatePrivate(PKCS8EncodedKeySpec(decoder.decode(privateKeyString)))
        val publicKey = kf.generatePublic(X509EncodedKeySpec(decoder.decode(publicKeyString))) as RSAPublicKey
        // The key id comes from the id property; id!! throws when it is null.
        val rsaKey: RSAKey = RSAKey.Builder(publicKey).privateKey(privateKey).keyID(id!!.toString()).build()
        return ImmutableJWKSet(JWKSet(rsaKey))
    }
}
