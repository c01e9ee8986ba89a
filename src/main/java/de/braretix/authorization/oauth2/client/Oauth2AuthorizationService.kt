/*
 * Stores Spring Authorization Server authorizations through a repository, rebuilds them from
 * database rows, and counts and deletes stored tokens by profile and client. save and remove hand
 * the authorization to the repository, while findById and findByToken fetch a row and turn it back
 * into an OAuth2Authorization with toOauth2Authorization. That conversion looks up the registered
 * client, parses the JSON columns with the shared objectMapper and attaches each token whose value
 * column is filled. The class-level @Transactional makes each call through the Spring bean run in
 * a transaction, so the queries of one call share it.
 */
package de.braretix.authorization.oauth2.client

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.jacksonMapperBuilder
import de.braretix.authorization.config.JustOauthClients
import de.braretix.authorization.id.ItemIdDeserializer
import de.braretix.authorization.id.ItemIdSerializer
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2AuthorizationRepository
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.selectAll
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.dao.DataRetrievalFailureException
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.jackson2.SecurityJackson2Modules
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.OAuth2AccessToken
import org.springframework.security.oauth2.core.OAuth2RefreshToken
import org.springframework.security.oauth2.core.oidc.OidcIdToken
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationCode
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.oauth2.server.authorization.jackson2.OAuth2AuthorizationServerJackson2Module
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.util.StringUtils
import java.security.Principal
import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * OAuth2AuthorizationService that stores the authorizations through Exposed.
 */
@Service
@Transactional
class Oauth2AuthorizationService(
    private val registeredClientRepository: RegisteredClientRepository,
    val oauth2AuthorizationRepository: Oauth2AuthorizationRepository
) : OAuth2AuthorizationService, OauthTokenService {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(Oauth2AuthorizationService::class.java)
    }

    /**
     * One mapper serves both directions: save passes it to the repository for writing and parseMap
     * reads with it, so stored attributes and metadata are read back with the same modules that
     * wrote them.
     */
    final val objectMapper: JsonMapper

    init {
        // The authorization server and security modules let the mapper handle Spring Security
        // types inside attributes and metadata, and the item id serializer and deserializer are
        // added last so the id types used here convert too.
        val builder = jacksonMapperBuilder()
            .addModule(OAuth2AuthorizationServerJackson2Module())
            .addModules(SecurityJackson2Modules.getModules(this::class.java.classLoader))
        objectMapper = builder.addModules(ItemIdSerializer, ItemIdDeserializer).build()
    }

    override fun save(authorization: OAuth2Authorization) {
        // The client must exist; if findById returns null, the !! throws a NullPointerException
        // and nothing is stored.
        val client = registeredClientRepository.findById(authorization.registeredClientId)!!

        oauth2AuthorizationRepository.upsert(authorization, client, objectMapper)
    }

    override fun remove(authorization: OAuth2Authorization) {
        oauth2AuthorizationRepository.deleteById(authorization)
    }

    override fun findById(id: String): OAuth2Authorization? {
        // The id must be a UUID string, because UUID.fromString throws IllegalArgumentException
        // otherwise; a missing row gives null.
        return oauth2AuthorizationRepository.findById(UUID.fromString(id))?.toOauth2Authorization()
    }

    /**
     * Builds the authorization in a fixed order: client lookup, base fields, attributes with a
     * principal fallback, then up to four tokens, each added only when its value column has text.
     */
    private fun ResultRow.toOauth2Authorization(): OAuth2Authorization {
        val registeredClientId = this[Oauth2Authorizations.registeredClientId]
        val client: RegisteredClient? = registeredClientRepository.findById(registeredClientId.toString())
        if (client == null) {
            // A row whose client was deleted cannot be rebuilt, because the builder requires a
            // RegisteredClient, so the read fails instead of returning a partial authorization.
            throw DataRetrievalFailureException(
                "The RegisteredClient with id '" + registeredClientId
                    + "' was not found in the RegisteredClientRepository."
            )
        }

        val profileId: String? = this[Oauth2Authorizations.principalProfileId]
        // Scopes are stored as one comma-separated string, so "read,write" becomes the set {read,
        // write}.
        val builder: OAuth2Authorization.Builder = OAuth2Authorization.withRegisteredClient(client)
            .id(this[Oauth2Authorizations.id].value.toString())
            .principalName(this[Oauth2Authorizations.principalName])
            .authorizationGrantType(AuthorizationGrantType(this[Oauth2Authorizations.authorizationGrantType]))
            .authorizedScopes(
                StringUtils.commaDelimitedListToSet(this[Oauth2Authorizations.authorizedScopes])
            )
            .attributes { attributes ->
                attributes.putAll(parseMap(this[Oauth2Authorizations.attributes]))
                // Rows saved without a principal attribute but with a profile id get a principal
                // rebuilt from the principal columns: a JustUser with only ROLE_USER, wrapped in
                // an authenticated token. When the tenant column is null the user has no tenant.
                if (attributes[Principal::class.java.name] == null && profileId != null) {
                    val profileIdValue = ProfileId.fromString(profileId)
                    val tenantId = this[Oauth2Authorizations.principalTenantId]
                        ?.let { TenantId.fromValue(it) }
                    val username = this[Oauth2Authorizations.principalName]
                    val authorities = listOf(SimpleGrantedAuthority("ROLE_USER"))
                    val justUser = JustUser(profileIdValue, tenantId, username, null, authorities, true, true, true, true)

                    val principal = UsernamePasswordAuthenticationToken(justUser, null, justUser.authorities)
                    attributes[Principal::class.java.name] = principal
                }
            }
        // tokenIssuedAt and tokenExpiresAt are shared by all four token blocks; each block assigns
        // both before use, so values never carry over from an earlier token.
        run {
            // Add the different tokens of this oauth2 payload if present
            var tokenIssuedAt: Instant?
            var tokenExpiresAt: Instant?
            run accessToken@{
                val accessTokenValue = this[Oauth2Authorizations.accessTokenValue]
                if (accessTokenValue.isNullOrBlank()) {
                    // This leaves only the access token block, so the authorization code, ID token
                    // and refresh token are still checked when there is no access token.
                    return@accessToken
                }
                tokenIssuedAt = this[Oauth2Authorizations.accessTokenIssuedAt]
                tokenExpiresAt = this[Oauth2Authorizations.accessTokenExpiresAt]
                val accessTokenMetadata =
                    parseMap(this[Oauth2Authorizations.accessTokenMetadata])
                // The token type is always BEARER, whatever type the original token had.
                val accessTokenType = OAuth2AccessToken.TokenType.BEARER
                val accessTokenScopes =
                    StringUtils.commaDelimitedListToSet(this[Oauth2Authorizations.accessTokenScopes])
                val accessToken = OAuth2AccessToken(
                    accessTokenType,
                    accessTokenValue,
                    tokenIssuedAt,
                    tokenExpiresAt,
                    accessTokenScopes
                )
                builder.token(accessToken) { md ->
                    md.putAll(accessTokenMetadata)
                    // Without stored metadata, derive the token claims from the principal columns
                    if (accessTokenMetadata.isEmpty()) {
                        // Example: profile id p, tenant column null, principal name alice and
                        // scopes "openid,profile" give the claims profileId p, tenant null,
                        // username alice and scope "openid,profile", with scope kept as the raw
                        // string. The claim keys for profile and tenant come from
                        // ProfileId.jsonKey and TenantId.jsonKey.
                        val claims = mutableMapOf<String, Any?>()
                        if (profileId != null) {
                            claims[ProfileId.jsonKey] = profileId
                        }
                        claims[TenantId.jsonKey] = this[Oauth2Authorizations.principalTenantId]
                            ?.let { TenantId.fromValue(it).toTypedString() }
                        claims["username"] = this[Oauth2Authorizations.principalName]
                        claims["scope"] = this[Oauth2Authorizations.authorizedScopes]
                        md[OAuth2Authorization.Token.CLAIMS_METADATA_NAME] = claims.toMap()
                    }
                }
            }
            val authorizationCodeValue = this[Oauth2Authorizations.authorizationCodeValue]
            // hasText also rejects null and whitespace-only values, so this matches the
            // isNullOrBlank checks used for the other tokens.
            if (StringUtils.hasText(authorizationCodeValue)) {
                tokenIssuedAt = this[Oauth2Authorizations.authorizationCodeIssuedAt]
                tokenExpiresAt = this[Oauth2Authorizations.authorizationCodeExpiresAt]
                val authorizationCodeMetadata = parseMap(this[Oauth2Authorizations.authorizationCodeMetadata])
                val authorizationCode = OAuth2AuthorizationCode(
                    authorizationCodeValue, tokenIssuedAt, tokenExpiresAt
                )
                builder.token(authorizationCode) { md ->
                    md.putAll(
                        authorizationCodeMetadata
                    )
                }
            }
            val oidcIdTokenValue = this[Oauth2Authorizations.oidcTokenValue]
            if (!oidcIdTokenValue.isNullOrBlank()) {
                tokenIssuedAt = this[Oauth2Authorizations.oidcTokenIssuedAt]
                tokenExpiresAt = this[Oauth2Authorizations.oidcTokenExpiresAt]
                val oidcTokenMetadata = parseMap(this[Oauth2Authorizations.oidcTokenMetadata])
                // The ID token claims are read from the claims entry of its stored metadata; if
                // that entry is missing, null is passed as the claims map.
                val oidcToken = OidcIdToken(
                    oidcIdTokenValue,
                    tokenIssuedAt,
                    tokenExpiresAt,
                    oidcTokenMetadata[OAuth2Authorization.Token.CLAIMS_METADATA_NAME] as Map<String?, Any?>?
                )
                builder.token(oidcToken) { md -> md.putAll(oidcTokenMetadata) }
            }
            val refreshTokenValue = this[Oauth2Authorizations.refreshTokenValue]
            if (StringUtils.hasText(refreshTokenValue)) {
                tokenIssuedAt = this[Oauth2Authorizations.refreshTokenIssuedAt]
                tokenExpiresAt = this[Oauth2Authorizations.refreshTokenExpiresAt]
                val refreshTokenMetadata = parseMap(this[Oauth2Authorizations.refreshTokenMetadata])
                val refreshToken = OAuth2RefreshToken(
                    refreshTokenValue, tokenIssuedAt, tokenExpiresAt
                )
                builder.token(refreshToken) { md ->
                    md.putAll(
                        refreshTokenMetadata
                    )
                }
            }
        }

        // The token metadata added above replaces the default metadata the builder would create
        // for each token.
        return builder.build()
    }

    /**
     * Turns a JSON object column into a map: null gives an empty map and "{\"a\":1}" gives a to 1.
     * Malformed JSON is rethrown as IllegalArgumentException with the Jackson message and cause.
     */
    private fun parseMap(data: String?): Map<String, Any> {
        return try {
            if (data == null) emptyMap() else this.objectMapper.readValue(data, object : TypeReference<Map<String, Any>>() {})
        } catch (ex: JacksonException) {
            throw IllegalArgumentException(ex.message, ex)
        }
    }

    override fun findByToken(token: String, tokenType: OAuth2TokenType?): OAuth2Authorization? {
        // Each token type selects the column holding that token; a null type, as revocation and
        // introspection send it, searches every token column, and an unknown type falls through
        // to the access token column.
        val predicate = when (tokenType) {
            // OAuth2TokenType compares by value, so a new instance built from "code" matches the
            // type the framework passes for authorization codes.
            OAuth2TokenType("code") ->
                Oauth2Authorizations.authorizationCodeValue eq token
            else -> {
                when (tokenType) {
                    OAuth2TokenType.REFRESH_TOKEN ->
                        Oauth2Authorizations.refreshTokenValue eq token
                    else -> {

                        when (tokenType) {
                            OAuth2TokenType.ACCESS_TOKEN ->
                                Oauth2Authorizations.accessTokenValue eq token
                            else -> {
                                when (tokenType) {
                                    OAuth2TokenType("id_token") ->
                                        Oauth2Authorizations.oidcTokenValue eq token
                                    else -> {
                                        when (tokenType) {
                                            OAuth2TokenType("state") ->
                                                Oauth2Authorizations.state eq token
                                            // Any of the five columns may match; the first of
                                            // these branches that applies decides the column.
                                            null ->
                                                (Oauth2Authorizations.state eq token) or
                                                    (Oauth2Authorizations.authorizationCodeValue eq token) or
                                                    (Oauth2Authorizations.accessTokenValue eq token) or
                                                    (Oauth2Authorizations.oidcTokenValue eq token) or
                                                    (Oauth2Authorizations.refreshTokenValue eq token)
                                            // Default to accessToken value field
                                            else -> Oauth2Authorizations.accessTokenValue eq token
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The same row conversion as findById is used, so a row whose client is gone makes this
        // lookup throw rather than return null.
        return oauth2AuthorizationRepository.selectAllByPredicate(predicate)?.toOauth2Authorization()
    }

    override fun deleteMobileTokensForProfile(profileId: ProfileId): Int {
        // Only mobile clients' authorizations are removed, and the returned count is whatever the
        // repository reports for that profile and those client ids.
        val mobileClients: Set<UUID> = getMobileClientIds()
        return oauth2AuthorizationRepository.deleteByProfileIdAndRegisteredClientIds(profileId, mobileClients)
    }

    override fun countMobileTokensForProfile(profileId: ProfileId): Int {
        val mobileClients = getMobileClientIds()
        return countTokensForProfileAndClients(profileId, mobileClients)
    }

    /**
     * Translates the configured mobile client identifiers into the UUID primary keys that
     * authorization rows reference. Client ids with no registered row are skipped, so the set may
     * be empty.
     */
    private fun getMobileClientIds(): Set<UUID> {
        return RegisteredClients
            .selectAll()
            .where { RegisteredClients.clientId.inList(JustOauthClients.MOBILE_CLIENT_IDS) }
            .map { it[RegisteredClients.id].value }.toSet()
    }

    override fun countTokensForProfileAndClients(profileId: ProfileId, registeredClientIds: Set<UUID>): Int {
        return oauth2AuthorizationRepository.countTokensForProfileAndClients(profileId, registeredClientIds)
    }

    override fun deleteExpiredTokens(expiredFor: Duration) {
        // Example: with expiredFor of 30 days, only tokens that expired more than 30 days before
        // now fall before the cutoff.
        val maxExpiryTime = Instant.now().minus(expiredFor)
        // This lookup only feeds the log line; the delete below runs its own query with the same
        // cutoff.
        val expiredTokens = oauth2AuthorizationRepository.findExpiredTokens(maxExpiryTime)
        LOG.info("Will delete token: $expiredTokens")
        // The same maxExpiryTime is passed to both calls, so the logged candidates and the deleted
        // rows use one cutoff, and both calls run in the same transaction.
        val deletedTokens = oauth2AuthorizationRepository.deleteExpiredTokens(maxExpiryTime)
        LOG.info("Deleted: $deletedTokens tokens older than $expiredFor")
    }

}
