/*
 * Builds the JWT generator and verifier beans around one shared PublicKeyCache. The cache gets two
 * provider lambdas that read Base64 key properties from the Spring Environment and decode them to
 * bytes. Each provider looks up its property whenever it is invoked, not when this class is built,
 * and an absent property yields an empty Optional.
 */
package de.braretix.authorization.config

import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.jwtfilter.generator.JwtGenerators
import de.braretix.jwtfilter.keys.PublicKeyCache
import de.braretix.jwtfilter.verifier.JwtVerifier
import de.braretix.jwtfilter.verifier.JwtVerifiers
import java.util.Base64
import java.util.Optional
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.env.Environment

@Configuration
class JwtConfiguration(environment: Environment) {

    private val publicKeyCache: PublicKeyCache

    init {
        // A property that is set but is not valid Base64 makes Base64 decode throw
        // IllegalArgumentException when the provider is invoked.
        val privateKeyProvider = { Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY)).map(::base64Decode) }
        val publicKeyProvider = { Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY)).map(::base64Decode) }
        this.publicKeyCache = PublicKeyCache(privateKeyProvider, publicKeyProvider)
    }

    @Bean
    internal fun jwtGenerator(): JwtGenerator {
        return JwtGenerators.createEncryptedJwtGenerator(publicKeyCache)
    }

    @Bean
    internal fun jwtVerifier(): JwtVerifier {
        return JwtVerifiers.createEncryptedTokenVerifier(publicKeyCache)
    }

    companion object {
        private const val ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY = "just.common.jwt.publicKey"
        private const val ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY = "just.common.jwt.privateKey"
        private fun base64Decode(base64Key: String): ByteArray = Base64.getDecoder().decode(base64Key)

        const val DEFAULT_LIFETIME = 120L
    }
}
