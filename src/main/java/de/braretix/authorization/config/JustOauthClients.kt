/*
 * Builds the RegisteredClient definitions for four OAuth2 clients from injected properties. These
 * are an internal client-credentials client, a confidential browser login client, and two public
 * PKCE clients for mobile apps and Swagger UI. Every client gets reference (opaque) access tokens
 * and the api scope. Each builder takes an optional existing id and falls back to a random UUID,
 * so a caller that already stored a registration can keep its id. Secrets are passed through the
 * injected PasswordEncoder each time a client is built, so the client holds the encoded form
 * rather than the raw property.
 */
package de.braretix.authorization.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.ClientAuthenticationMethod
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings
import org.springframework.stereotype.Service
import java.time.Duration
import java.util.UUID

@Service
class JustOauthClients(
    @Value("\${just.common.system.domainprefix}") val systemDomainPrefix: String,
    @Value("\${just.login.mobile.access_token_validity_seconds:28800}") private val mobileLoginAccessTokenValidityInSeconds: Long,
    @Value("\${just.login.mobile.refresh_token_validity_seconds:31536000}") private val mobileLoginRefreshTokenValidityInSeconds: Long,
    @Value("\${just.toro.oauth2.resource.client_id}") val introspectionClientId: String,
    @Value("\${just.toro.oauth2.resource.client_secret}") private val internalClientSecret: String,
    @Value("\${just.toro.oauth.clientSecret}") private val justLoginClientSecret: String,
    val passwordEncoder: PasswordEncoder,
) {
    /**
     * Client-credentials only, authenticated with HTTP Basic; there is no redirect URI or user
     * step, and token lifetimes stay at the library defaults.
     */
    fun gatewayIntrospectionClient(id: String?): RegisteredClient =
        RegisteredClient.withId(id ?: UUID.randomUUID().toString())
            .clientId(introspectionClientId)
            .clientSecret(passwordEncoder.encode(internalClientSecret))
            .scope("api")
            .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
            .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
            .tokenSettings(
                TokenSettings.builder()
                    .accessTokenFormat(OAuth2TokenFormat.REFERENCE)
                    .build(),
            )
            .build()

    /**
     * Confidential browser login client that accepts its secret either in the Basic header or in
     * the request body. Its redirect goes under systemDomainPrefix, so a prefix P gives
     * P/login/oauth2/code/just.
     */
    fun toroJustLoginClient(id: String?): RegisteredClient =
        RegisteredClient.withId(id ?: UUID.randomUUID().toString())
            .clientId(JUST_TORO_LOGIN_CLIENT_ID)
            .clientSecret(passwordEncoder.encode(justLoginClientSecret))
            .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
            .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
            .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
            .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN)
            .redirectUri("$systemDomainPrefix/login/oauth2/code/just")
            .postLogoutRedirectUri("$systemDomainPrefix/just/loggedOut")
            .scope("api")
            .tokenSettings(
                TokenSettings.builder()
                    .accessTokenFormat(OAuth2TokenFormat.REFERENCE)
                    .build(),
            )
            .clientSettings(
                ClientSettings.builder()
                    .requireAuthorizationConsent(false)
                    .build(),
            )
            .build()

    /**
     * Public client with no secret, so requireProofKey below is what guards the code exchange. The
     * custom-scheme redirect URIs must match exactly, and only the first one has a trailing slash.
     */
    fun toroMobileLoginClient(id: String?): RegisteredClient =
        RegisteredClient.withId(id ?: UUID.randomUUID().toString())
            .clientId(JUST_TORO_MOBILE_LOGIN_CLIENT_ID)
            .clientAuthenticationMethod(ClientAuthenticationMethod.NONE) // PKCE on top of public client
            .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
            .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN)
            .redirectUri("de.braretix.mobile.social://oauth2redirect/")
            .redirectUri("de.braretix.mobile.justsocial://oauth2redirect")
            .redirectUri("de.braretix.mobile.justsocial.debug://oauth2redirect")
            .scope("api")
            .tokenSettings(
                TokenSettings.builder()
                    .accessTokenFormat(OAuth2TokenFormat.REFERENCE)
                    .accessTokenTimeToLive(Duration.ofSeconds(mobileLoginAccessTokenValidityInSeconds))
                    .refreshTokenTimeToLive(Duration.ofSeconds(mobileLoginRefreshTokenValidityInSeconds))
                    .reuseRefreshTokens(true)
                    .build(),
            )
            .clientSettings(
                ClientSettings.builder()
                    .requireAuthorizationConsent(false)
                    .requireProofKey(true)
                    .build(),
            )
            .build()

    /**
     * Public PKCE client for Swagger UI on three paths. It has no refresh grant, so the user must
     * authorise again once the 60-minute access token expires.
     */
    fun swaggerClient(id: String?): RegisteredClient =
        RegisteredClient.withId(id ?: UUID.randomUUID().toString())
            .clientId(SWAGGER_CLIENT_ID)
            .clientAuthenticationMethod(ClientAuthenticationMethod.NONE) // PKCE on top of public client
            .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
            .redirectUri("$systemDomainPrefix/toro/swagger-ui/oauth2-redirect.html")
            .redirectUri("$systemDomainPrefix/chat/swagger-ui/oauth2-redirect.html")
            .redirectUri("$systemDomainPrefix/public-api/swagger-ui/oauth2-redirect.html")
            .scope("api")
            .tokenSettings(
                TokenSettings.builder()
                    .accessTokenFormat(OAuth2TokenFormat.REFERENCE)
                    .accessTokenTimeToLive(Duration.ofMinutes(SWAGGER_ACCESS_TOKEN_LIFETIME_IN_MINUTES))
                    .build(),
            )
            .clientSettings(
                ClientSettings.builder()
                    .requireAuthorizationConsent(false)
                    .requireProofKey(true)
                    .build(),
            )
            .build()

    companion object {
        const val JUST_TORO_LOGIN_CLIENT_ID = "just-login"
        const val JUST_TORO_MOBILE_LOGIN_CLIENT_ID = "just-login-mobile"
        const val SWAGGER_CLIENT_ID = "swagger"
        // Contains only the mobile login client id.
        val MOBILE_CLIENT_IDS = setOf(JUST_TORO_MOBILE_LOGIN_CLIENT_ID)
        private const val SWAGGER_ACCESS_TOKEN_LIFETIME_IN_MINUTES = 60L
    }
}
