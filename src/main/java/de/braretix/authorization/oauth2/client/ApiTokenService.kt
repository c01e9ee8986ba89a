/*
 * Issues, reads and removes long-lived API tokens for a tenant, with one OAuth2 registered client
 * for each distinct set of scopes. Each public method checks through the permission connector that
 * the caller may manage the tenant. It then derives a client id from the sorted scopes and the
 * tenant id, so the same scope set always maps to the same client. Generating a token reuses or
 * creates that client and clears its earlier authorizations. It then saves a client-credentials
 * authorization holding a random reference token and reads the token back through
 * getCurrentApiToken. Deleting removes the client row by its UUID.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.config.JustOauthClients
import de.braretix.authorization.connector.PermissionConnector
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2AuthorizationRepository
import de.braretix.authorization.token.ApiToken
import de.braretix.authorization.token.Scope

import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID

import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.springframework.security.crypto.keygen.Base64StringKeyGenerator
import org.springframework.security.crypto.keygen.StringKeyGenerator
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.OAuth2AccessToken
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenClaimsSet
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.util.CollectionUtils
import org.springframework.util.StringUtils

/**
 * Each public method runs in a Spring transaction. When generateApiTokenForScope calls the other
 * methods of this instance directly, client creation, authorization cleanup, save and read-back
 * all share that one transaction.
 */
@Service
@Transactional
class ApiTokenService(
    val clientRepository: RegisteredClientRepository,
    val oauth2AuthorizationService: OAuth2AuthorizationService,
    val justOauthClients: JustOauthClients,
    val oauth2AuthorizationRepository: Oauth2AuthorizationRepository,
    private val permissionConnector: PermissionConnector,
) {
    /**
     * The key length counts random bytes: 48 bytes encode to 64 URL-safe Base64 characters with no
     * padding, and that string is the whole token value.
     */
    private val accessTokenGenerator: StringKeyGenerator =
        Base64StringKeyGenerator(
            Base64.getUrlEncoder().withoutPadding(),
            ACCESS_TOKEN_KEY_LENGTH,
        )

    fun deleteApiTokensForScope(
        authContext: JustAuthorizationContext,
        scope: Set<Scope>,
    ) {
        // The non-null assertion throws when the context carries no tenant, before any permission
        // check or lookup.
        val tenantId = authContext.tenantId!!
        permissionConnector.requireMayManage(tenantId, authContext.profileId)
        val clientId = getClientIdForScope(tenantId, scope)
        val client = clientRepository.findByClientId(clientId)
        if (client != null) {
            // The row is deleted straight from the table by the client's UUID. If no client exists
            // for this scope set, nothing is changed.
            RegisteredClients.deleteWhere { id eq UUID.fromString(client.id) }
        }
    }

    fun generateApiTokenForScope(
        authContext: JustAuthorizationContext,
        scope: Set<Scope>,
    ): ApiToken {
        val tenantId = authContext.tenantId!!
        permissionConnector.requireMayManage(tenantId, authContext.profileId)
        val client = getOrCreateClientForScope(authContext, scope)
        // This runs before the new authorization is saved, so whatever it removes for this client
        // cannot include the token issued below.
        oauth2AuthorizationRepository.deleteByClientId(client)
        val scopes = scope.map { it.name }.toSet()
        val issuedAt = Instant.now()
        // Expiry comes from the client's token settings, which are 365 days for clients created in
        // getOrCreateClientForScope.
        val expiresAt = issuedAt.plus(client.tokenSettings.accessTokenTimeToLive)
        val claimsBuilder = OAuth2TokenClaimsSet.builder()
        claimsBuilder.issuer(justOauthClients.systemDomainPrefix)
        claimsBuilder
            .subject(client.clientId)
            .audience(listOf(client.clientId))
            .issuedAt(issuedAt)
            .expiresAt(expiresAt)
            .notBefore(issuedAt)
            .id(UUID.randomUUID().toString())
        // An empty scope set produces a claims set with no scope claim at all.
        if (!CollectionUtils.isEmpty(scopes)) {
            claimsBuilder.claim(OAuth2ParameterNames.SCOPE, scopes)
        }
        val accessTokenClaimsSet = claimsBuilder.build()

        // The token value is the random key, not an encoding of the claims. The claims set
        // supplies only the issue and expiry instants.
        val accessToken =
            OAuth2AccessToken(
                OAuth2AccessToken.TokenType.BEARER,
                accessTokenGenerator.generateKey(),
                accessTokenClaimsSet.issuedAt,
                accessTokenClaimsSet.expiresAt,
                scopes,
            )
        val authorization =
            OAuth2Authorization
                .withRegisteredClient(client)
                .token(accessToken) { metadata ->
                    val claims = mutableMapOf<String, String>()
                    // Claims metadata is stored as strings: the typed tenant id, the client id as
                    // username, and the scopes joined by commas, so {"A", "B"} becomes "A,B" in
                    // set order.
                    claims[TenantId.jsonKey] = tenantId.toTypedString()
                    claims["username"] = client.clientId
                    claims[OAuth2ParameterNames.SCOPE] =
                        StringUtils.collectionToCommaDelimitedString(scopes)
                    metadata!![OAuth2Authorization.Token.CLAIMS_METADATA_NAME] = claims.toMap()
                }.authorizedScopes(scopes)
                .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
                .principalName(client.clientId)
                .build()
        oauth2AuthorizationService.save(authorization)
        // The read-back repeats the permission check and client lookup. The non-null assertion
        // throws if the repository finds no token for the client and tenant.
        return getCurrentApiToken(authContext, scope)!!
    }

    fun getCurrentApiToken(
        authContext: JustAuthorizationContext,
        scope: Set<Scope>,
    ): ApiToken? {
        val tenantId = authContext.tenantId!!
        permissionConnector.requireMayManage(tenantId, authContext.profileId)
        val clientId = getClientIdForScope(tenantId, scope)
        // A missing client means no token was ever generated for this scope set in this tenant, so
        // null is returned.
        val client = clientRepository.findByClientId(clientId) ?: return null
        return oauth2AuthorizationRepository.findApiToken(
            UUID.fromString(client.id),
            tenantId.value,
        )
    }

    fun getOrCreateClientForScope(
        authContext: JustAuthorizationContext,
        scope: Set<Scope>,
    ): RegisteredClient {
        val tenantId = authContext.tenantId!!
        permissionConnector.requireMayManage(tenantId, authContext.profileId)
        val clientId = getClientIdForScope(tenantId, scope)
        var client = clientRepository.findByClientId(clientId)
        if (client != null) {
            // The assertion runs only when JVM assertions are enabled. It should hold because the
            // tenant id is part of the client id.
            assert(client.tenantId() == tenantId)
        } else {
            val clientSettings =
                ClientSettings
                    .builder()
                    .tenantId(tenantId)
                    .requireProofKey(false)
                    .requireAuthorizationConsent(false)
                    .build()
            // Reference-format tokens are opaque strings, and their one-year lifetime drives
            // expiresAt in generateApiTokenForScope.
            val tokenSettings =
                TokenSettings
                    .builder()
                    .accessTokenFormat(OAuth2TokenFormat.REFERENCE)
                    .accessTokenTimeToLive(Duration.ofDays(ONE_YEAR_IN_DAYS))
                    .build()
            val scopes = scope.map { it.name }.toSet()
            client =
                RegisteredClient
                    .withId(UUID.randomUUID().toString())
                    .clientId(clientId)
                    .clientSettings(clientSettings)
                    .tokenSettings(tokenSettings)
                    .scopes {
                        it.addAll(scopes)
                    }.authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
                    .build()
            // Saving makes the client findable by clientId, which the token read-back and
            // deleteApiTokensForScope depend on.
            clientRepository.save(client)
        }
        return client
    }

    /**
     * @param tenantId the tenant for which this client should be scoped
     * @param scope the scopes which this client is allowed to access
     * @return the client id built from the sorted scopes and the tenant id
     */
    private fun getClientIdForScope(
        tenantId: TenantId,
        scope: Set<Scope>,
    ): String {
        // Sorting the string forms makes the id independent of set iteration order. For example,
        // strings "B" and "A" with tenant string "t" give "A_B_t", and an empty set gives "_t".
        val identifier = scope.map { it.toString() }.sorted().joinToString("_")
        return "${identifier}_$tenantId"
    }

    companion object {
        private const val ONE_YEAR_IN_DAYS = 365L
        private const val ACCESS_TOKEN_KEY_LENGTH = 48
    }
}
