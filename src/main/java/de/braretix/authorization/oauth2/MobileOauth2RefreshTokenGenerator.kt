/*
 * Issues opaque refresh tokens only for clients registered with authentication method none. For
 * every other request it returns null, which an OAuth2TokenGenerator uses to signal that it
 * produced no token. Each token is a random key encoded as unpadded URL-safe Base64. It is stamped
 * with the current time and expires after the client's configured refresh-token lifetime.
 */
package de.braretix.authorization.oauth2

import org.springframework.security.crypto.keygen.Base64StringKeyGenerator
import org.springframework.security.crypto.keygen.StringKeyGenerator
import org.springframework.security.oauth2.core.ClientAuthenticationMethod
import org.springframework.security.oauth2.core.OAuth2RefreshToken
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenContext
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator
import java.time.Instant
import java.util.Base64

/**
 * Generates refresh tokens that are used together with a public client (=mobile apps).
 */
class MobileOauth2RefreshTokenGenerator : OAuth2TokenGenerator<OAuth2RefreshToken> {
    /**
     * 96 random bytes encode to 96 / 3 * 4 = 128 characters, with no padding needed.
     */
    private val refreshTokenGenerator: StringKeyGenerator = Base64StringKeyGenerator(Base64.getUrlEncoder().withoutPadding(), 96)

    override fun generate(context: OAuth2TokenContext): OAuth2RefreshToken? {
        // Both conditions must hold, so a refresh-token request from a client that authenticates,
        // or any other token type, gets null.
        return if (OAuth2TokenType.REFRESH_TOKEN == context.tokenType
                && context.registeredClient.clientAuthenticationMethods.contains(ClientAuthenticationMethod.NONE)) {
            val issuedAt = Instant.now()
            val expiresAt = issuedAt.plus(context.registeredClient.tokenSettings.refreshTokenTimeToLive)
            OAuth2RefreshToken(refreshTokenGenerator.generateKey(), issuedAt, expiresAt)
        } else {
            null
        }
    }
}
