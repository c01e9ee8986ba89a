/*
 * Stores Spring Authorization Server `OAuth2Authorization` objects as rows of the Exposed table
 * `Oauth2Authorizations`, and reads and deletes those rows. `upsert` flattens one authorization
 * into the row keyed by its id. Each token kind (authorization code, access, OIDC id, refresh)
 * gets value, issued-at, expires-at and JSON metadata columns. The profile and tenant come from
 * the principal attribute or from the client's tenant. Lookups select rows by client, tenant,
 * profile, id or a caller-built predicate, and deletes remove rows by client, id, profile plus
 * clients, or expiry.
 */
package de.braretix.authorization.oauth2.client.oauth2Authorization

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.client.tenantId
import de.braretix.authorization.token.ApiToken
import de.braretix.authorization.token.Scope
import de.braretix.authorization.totp.TOTPAuthentication
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.SqlExpressionBuilder.isNotNull
import org.jetbrains.exposed.sql.SqlExpressionBuilder.isNull
import org.jetbrains.exposed.sql.SqlExpressionBuilder.less
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.andWhere
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.statements.UpsertStatement
import org.jetbrains.exposed.sql.upsert
import org.springframework.security.authentication.AbstractAuthenticationToken
import org.springframework.security.oauth2.core.OAuth2RefreshToken
import org.springframework.security.oauth2.core.oidc.OidcIdToken
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationCode
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import org.springframework.util.StringUtils
import java.security.Principal
import java.time.Instant
import java.util.HashMap
import java.util.UUID

@Transactional
@Repository
class Oauth2AuthorizationRepository {
    /**
     * Inserts the row whose id is `authorization.id`, or updates it if it exists.
     * `UUID.fromString` throws `IllegalArgumentException` when the authorization id or the
     * registered client id is not a UUID string. The caller's `objectMapper` turns the attributes
     * and each token's metadata into JSON text.
     */
    fun upsert(authorization: OAuth2Authorization, client: RegisteredClient, objectMapper: ObjectMapper) {
        Oauth2Authorizations.upsert { statement ->
            statement[id] = UUID.fromString(authorization.id)

            statement[registeredClientId] = UUID.fromString(authorization.registeredClientId)
            statement[principalName] = authorization.principalName

            setProfileAndTenantId(statement, authorization, client)

            statement[authorizationGrantType] = authorization.authorizationGrantType.value
            statement[authorizedScopes] = StringUtils.collectionToCommaDelimitedString(authorization.authorizedScopes)
            // Holds null when the authorization has no `state` attribute.
            statement[state] = authorization.getAttribute("state")
            // Copies the attributes into a mutable map and drops the principal entry, so the
            // authentication object is left out of the attributes JSON. The principal is kept only
            // as the profile and tenant columns set above.
            val cleanUpAttributes: MutableMap<String?, Any?> = HashMap<String?, Any?>(authorization.attributes)
            cleanUpAttributes.remove(Principal::class.java.name)
            statement[attributes] = objectMapper.writeValueAsString(cleanUpAttributes)

            val authorizationCodeToken = authorization.getToken<OAuth2AuthorizationCode>(
                OAuth2AuthorizationCode::class.java
            )
            statement[authorizationCodeValue] = authorizationCodeToken?.token?.tokenValue
            statement[authorizationCodeIssuedAt] = authorizationCodeToken?.token?.issuedAt
            statement[authorizationCodeExpiresAt] = authorizationCodeToken?.token?.expiresAt
            // When no authorization code exists, Jackson writes the text `null` here, not an SQL
            // NULL. The other metadata columns below behave the same way.
            statement[authorizationCodeMetadata] = objectMapper.writeValueAsString(authorizationCodeToken?.metadata)

            val accessToken = authorization.accessToken
            statement[accessTokenValue] = accessToken?.token?.tokenValue
            statement[accessTokenIssuedAt] = accessToken?.token?.issuedAt
            statement[accessTokenExpiresAt] = accessToken?.token?.expiresAt
            statement[accessTokenMetadata] = objectMapper.writeValueAsString(accessToken?.metadata)
            statement[accessTokenType] = accessToken?.token?.tokenType?.value
            // The access-token scopes column is assigned only when an access token exists. Without
            // one, this statement never sets it.
            accessToken?.token?.let {
                statement[accessTokenScopes] = StringUtils.collectionToCommaDelimitedString(it.scopes)
            }

            val oidcIdToken = authorization.getToken<OidcIdToken>(OidcIdToken::class.java)
            statement[oidcTokenValue] = oidcIdToken?.token?.tokenValue
            statement[oidcTokenIssuedAt] = oidcIdToken?.token?.issuedAt
            statement[oidcTokenExpiresAt] = oidcIdToken?.token?.expiresAt
            statement[oidcTokenMetadata] = objectMapper.writeValueAsString(oidcIdToken?.metadata)

            val refreshToken = authorization.getToken<OAuth2RefreshToken>(OAuth2RefreshToken::class.java)
            statement[refreshTokenValue] = refreshToken?.token?.tokenValue
            statement[refreshTokenIssuedAt] = refreshToken?.token?.issuedAt
            statement[refreshTokenExpiresAt] = refreshToken?.token?.expiresAt
            statement[refreshTokenMetadata] = objectMapper.writeValueAsString(refreshToken?.metadata)
        }
    }

    /**
     * For a resolved user, the profile id is always set, and the tenant is set only when the user
     * has one. A user without a tenant therefore leaves the tenant unset; the client's tenant is
     * consulted only when no user is found at all.
     */
    private fun setProfileAndTenantId(
        statement: UpsertStatement<Long>, authorization: OAuth2Authorization,
        client: RegisteredClient
    ) {
        val principal = authorization.attributes[Principal::class.java.name]
        val user = getJustUser(principal)
        if (user != null) {
            if (user.tenantId != null) {
                statement[Oauth2Authorizations.principalTenantId] = user.tenantId.value
            }
            statement[Oauth2Authorizations.principalProfileId] = user.profileId.toTypedString()
        } else {
            // Without a user principal, fall back to the tenant of the client
            val tenantId = client.tenantId()
            if (tenantId != null) {
                statement[Oauth2Authorizations.principalTenantId] = tenantId.value
            }
        }
    }

    /**
     * Unwraps the principal. A `TOTPAuthentication` recurses into its `initial` authentication, so
     * nested wrappers are peeled until an `AbstractAuthenticationToken` is reached. The result is
     * non-null only when that token's principal is a `JustUser`.
     */
    private fun getJustUser(principal: Any?): JustUser?  = when (principal) {
        is AbstractAuthenticationToken -> (principal.principal as? JustUser)
        is TOTPAuthentication -> getJustUser(principal.initial)
        else -> null
    }

    /**
     * The API token of the client and tenant: the first matching row with an access token, or null
     * when none match.
     */
    fun findApiToken(clientId: UUID, tenantId: UUID): ApiToken? {
        // The query has no ordering, so with several matches the row chosen depends on the
        // database. A row with a token value but no expiry throws `NullPointerException`. Scopes
        // stored as "X,Y" split into {"X","Y"}, and `Scope.valueOf` throws for any name not in the
        // enum. A null scopes column gives an empty set.
        return Oauth2Authorizations.selectAll()
            .where { Oauth2Authorizations.registeredClientId.eq(clientId) }
            .andWhere { Oauth2Authorizations.principalTenantId.eq(tenantId) }
            .andWhere { Oauth2Authorizations.accessTokenValue.isNotNull() }
            .map { row ->
                ApiToken(
                    row[Oauth2Authorizations.accessTokenValue]!!,
                    row[Oauth2Authorizations.accessTokenExpiresAt]!!,
                    StringUtils.commaDelimitedListToSet(row[Oauth2Authorizations.authorizedScopes])
                        .map { Scope.valueOf(it) }.toSet()
                )
            }
            .firstOrNull()
    }

    /**
     * Removes every authorization row of the client, whatever its user or tenant.
     */
    fun deleteByClientId(client: RegisteredClient) {
        Oauth2Authorizations.deleteWhere { registeredClientId.eq(UUID.fromString(client.id)) }
    }

    fun deleteById(authorization: OAuth2Authorization) {
        Oauth2Authorizations.deleteWhere { id.eq(UUID.fromString(authorization.id)) }
    }

    /**
     * Returns the raw row, or null when the id is unknown, so callers map the columns themselves.
     */
    fun findById(id: UUID): ResultRow? {
        return Oauth2Authorizations.selectAll()
            .where { Oauth2Authorizations.id.eq(id) }
            .firstOrNull()
    }

    /**
     * Returns the number of rows deleted. With an empty `clientIds` set the `inList` condition
     * matches nothing, so nothing is deleted.
     */
    fun deleteByProfileIdAndRegisteredClientIds(
        profileId: ProfileId,
        clientIds: Set<UUID>
    ): Int {
        return Oauth2Authorizations.deleteWhere {
            (principalProfileId eq profileId.toTypedString()) and (registeredClientId inList clientIds)
        }
    }

    fun countTokensForProfileAndClients(
        profileId: ProfileId,
        clientIds: Set<UUID>?
    ): Int {
        val query = Oauth2Authorizations.selectAll().where { Oauth2Authorizations.principalProfileId eq profileId.toTypedString() }
        // A null or empty `clientIds` drops the client filter and counts all of the profile's
        // rows. This is unlike `deleteByProfileIdAndRegisteredClientIds`, where an empty set
        // matches no rows.
        if (!clientIds.isNullOrEmpty()) {
            query.andWhere { Oauth2Authorizations.registeredClientId inList clientIds }
        }
        // The Long count is narrowed to Int, so counts above `Int.MAX_VALUE` wrap around.
        return query.count().toInt()
    }

    /**
     * Returns at most one row matching the caller's predicate, with no ordering among several
     * matches.
     */
    fun selectAllByPredicate(predicate: Op<Boolean>): ResultRow? {
        return Oauth2Authorizations.selectAll()
            .where(predicate)
            .firstOrNull()
    }

    /**
     * A row is deleted only when each of the three expiries is either null or earlier than
     * `maxExpiryTime`. For example, an access token expired an hour ago together with a refresh
     * token valid past `maxExpiryTime` keeps the row.
     */
    fun deleteExpiredTokens(maxExpiryTime: Instant) : Int {
        return Oauth2Authorizations.deleteWhere {
            (accessTokenExpiresAt.isNull() or (accessTokenExpiresAt less maxExpiryTime)) and
                    (refreshTokenExpiresAt.isNull() or (refreshTokenExpiresAt less maxExpiryTime)) and
                    (authorizationCodeExpiresAt.isNull() or (authorizationCodeExpiresAt less maxExpiryTime))

        }
    }

    /**
     * Uses the same condition as `deleteExpiredTokens` and returns each row's id with its profile
     * id, which is null for rows written without a user principal. Called first with the same
     * instant, it lists the rows that the delete would remove, unless rows change in between.
     */
    fun findExpiredTokens(maxExpiryTime: Instant): Set<Pair<UUID, String?>> {
        return Oauth2Authorizations.selectAll()
            .where {
                (Oauth2Authorizations.accessTokenExpiresAt.isNull() or (Oauth2Authorizations.accessTokenExpiresAt less maxExpiryTime)) and
                        (Oauth2Authorizations.refreshTokenExpiresAt.isNull() or (Oauth2Authorizations.refreshTokenExpiresAt less maxExpiryTime)) and
                        (Oauth2Authorizations.authorizationCodeExpiresAt.isNull() or (Oauth2Authorizations.authorizationCodeExpiresAt less maxExpiryTime))
            }
            .map { row ->
                row[Oauth2Authorizations.id].value to row[Oauth2Authorizations.principalProfileId]
            }
            .toSet()
    }
}
