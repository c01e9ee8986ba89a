/*
 * Stores Spring Authorization Server RegisteredClient objects in the Exposed table
 * RegisteredClients and rebuilds them from its rows. On write, collections are flattened into
 * comma-delimited strings and token and client settings are spread over their own columns; on
 * read, toRegisteredClient splits and reassembles them. Every finder and the update methods share
 * that one mapping, so a new column must be added both in save and in toRegisteredClient. Tenant
 * ownership travels inside ClientSettings under the "tenantId" key through the two extension
 * functions at the end, and also has its own column for filtering.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.controller.internal.PublicApiClientUpdateRequest
import de.braretix.authorization.id.TenantId
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.upsert
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.ClientAuthenticationMethod
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings
import org.springframework.transaction.annotation.Transactional
import org.springframework.util.StringUtils
import java.util.UUID
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.updateReturning

@Transactional
class ExposedRegisteredClientRepository : RegisteredClientRepository {

    /**
     * Upsert on the table's conflict key, so saving a client whose id already exists overwrites
     * every column listed here. For example, scopes {"read","write"} are stored as "read,write".
     */
    override fun save(registeredClient: RegisteredClient) {
        RegisteredClients.upsert {
            // A client id that is not a valid UUID makes UUID.fromString throw
            // IllegalArgumentException, so the row is never written.
            it[id] = UUID.fromString(registeredClient.id.toString())
            it[clientId] = registeredClient.clientId
            it[clientName] = registeredClient.clientName
            it[clientSecret] = registeredClient.clientSecret
            it[authenticationMethods] = StringUtils.collectionToCommaDelimitedString(registeredClient.clientAuthenticationMethods.map { method -> method.value })
            it[authorizationGrantTypes] = StringUtils.collectionToCommaDelimitedString(registeredClient.authorizationGrantTypes.map { type -> type.value })
            it[scopes] = StringUtils.collectionToCommaDelimitedString(registeredClient.scopes)
            it[redirectUris] = StringUtils.collectionToCommaDelimitedString(registeredClient.redirectUris)
            it[postLogoutRedirectUris] = StringUtils.collectionToCommaDelimitedString(registeredClient.postLogoutRedirectUris)

            val tokenSettings = registeredClient.tokenSettings
            it[accessTokenFormat] = tokenSettings.accessTokenFormat.value
            it[accessTokenTimeToLive] = tokenSettings.accessTokenTimeToLive
            // Stored as the enum name, such as RS256, which SignatureAlgorithm.from reads back in
            // toRegisteredClient.
            it[idTokenSignatureAlgorithm] = tokenSettings.idTokenSignatureAlgorithm.name
            it[deviceCodeTimeToLive] = tokenSettings.deviceCodeTimeToLive
            it[reuseRefreshTokens] = tokenSettings.isReuseRefreshTokens
            it[authorizationCodeTimeToLive] = tokenSettings.authorizationCodeTimeToLive
            it[x509CertificateBoundAccessTokens] = tokenSettings.isX509CertificateBoundAccessTokens
            it[refreshTokenTimeToLive] = tokenSettings.refreshTokenTimeToLive
            // Taken from the client settings; a client without a tenant leaves this column null.
            it[tenantId] = registeredClient.tenantId()?.value

            // store client settings
            it[requireProofKey] = registeredClient.clientSettings.isRequireProofKey
            it[requireAuthorizationConsent] = registeredClient.clientSettings.isRequireAuthorizationConsent
        }
    }

    /**
     * A malformed id throws IllegalArgumentException from UUID.fromString instead of returning
     * null.
     */
    override fun findById(id: String): RegisteredClient? {
        val row: ResultRow = RegisteredClients.selectAll()
            .where {
                RegisteredClients.id eq UUID.fromString(id)
            }
            .firstOrNull() ?: return null
        return toRegisteredClient(row)
    }

    /**
     * If several rows share a clientId, only the first one the query returns is mapped.
     */
    override fun findByClientId(clientId: String): RegisteredClient? {
        val row: ResultRow = RegisteredClients.selectAll()
            .where {
                RegisteredClients.clientId eq clientId
            }
            .firstOrNull() ?: return null
        return toRegisteredClient(row)
    }

    /**
     * The declared type is nullable, but the result is never null; it is an empty list when the
     * tenant has no clients.
     */
    fun findByTenantId(tenantId: TenantId): List<RegisteredClient>? {
        return RegisteredClients.selectAll()
            .where { RegisteredClients.tenantId eq tenantId.value }
            .map(::toRegisteredClient)
    }

    /**
     * Writes the value exactly as given, with no encoding here; when no row has this clientId,
     * nothing changes and no error is raised.
     */
    fun updateClientSecret(clientId: String, newSecret: String) {
        RegisteredClients.update({ RegisteredClients.clientId eq clientId }) {
            it[RegisteredClients.clientSecret] = newSecret
        }
    }


    /**
     * updateReturning gives back the changed rows with all their columns, so the result reflects
     * the new values without a second query. single() throws if zero rows or more than one row
     * matched. That exception escapes the transactional method, and by Spring's default rollback
     * rule for runtime exceptions the update is rolled back.
     */
    fun updatePublicApiClient(clientId: String, clientData: PublicApiClientUpdateRequest): RegisteredClient {
        val row = RegisteredClients.updateReturning(RegisteredClients.fields, { RegisteredClients.clientId eq clientId }) { updateStatement ->
            updateStatement[RegisteredClients.clientName] = clientData.clientName
            // Each value is trimmed before joining, so " read " and "write" become "read,write".
            updateStatement[scopes] = clientData.scopes.joinToString(",") { it.value.trim() }
            updateStatement[authorizationGrantTypes] = clientData.authorizationGrantTypes.joinToString(",") { it.value.trim() }
            // A null list writes null to the column; toRegisteredClient then yields an empty
            // redirect URI set.
            updateStatement[redirectUris] = clientData.redirectUris?.joinToString(",") { it.trim() }
        }.single()
        return toRegisteredClient(row)
    }

    /**
     * commaDelimitedListToSet removes duplicates, so "a,b,a" becomes {a,b}, and a null or empty
     * column gives an empty set. RegisteredClient.build() rejects a client with no grant types, so
     * a row whose grant type column is empty cannot be loaded.
     */
    private fun toRegisteredClient(row: ResultRow): RegisteredClient {
        val tokenSettings = TokenSettings.builder()
            .accessTokenFormat(OAuth2TokenFormat(row[RegisteredClients.accessTokenFormat]))
            .accessTokenTimeToLive(row[RegisteredClients.accessTokenTimeToLive])
            .refreshTokenTimeToLive(row[RegisteredClients.refreshTokenTimeToLive])
            .reuseRefreshTokens(row[RegisteredClients.reuseRefreshTokens])
            .authorizationCodeTimeToLive(row[RegisteredClients.authorizationCodeTimeToLive])
            .deviceCodeTimeToLive(row[RegisteredClients.deviceCodeTimeToLive])
            .idTokenSignatureAlgorithm(SignatureAlgorithm.from(row[RegisteredClients.idTokenSignatureAlgorithm]))
            .x509CertificateBoundAccessTokens(row[RegisteredClients.x509CertificateBoundAccessTokens])
            .build()

        // The column is nullable; a null tenant adds no setting, because of the extension function
        // below.
        val tenantId: UUID? = row[RegisteredClients.tenantId]
        val clientSettings = ClientSettings.builder()
            .requireProofKey(row[RegisteredClients.requireProofKey])
            .requireAuthorizationConsent(row[RegisteredClients.requireAuthorizationConsent])
            .tenantId(tenantId?.let { TenantId.fromValue(it) })
            .build()

        // The UUID key is turned back into its string form, which matches the id that save parsed.
        return RegisteredClient.withId(row[RegisteredClients.id].toString())
            .clientSecret(row[RegisteredClients.clientSecret])
            .clientId(row[RegisteredClients.clientId])
            .clientName(row[RegisteredClients.clientName])
            .clientAuthenticationMethods { authenticationMethods ->
                authenticationMethods.addAll(
                    StringUtils.commaDelimitedListToSet(row[RegisteredClients.authenticationMethods])
                        .map { ClientAuthenticationMethod(it) })
            }
            .authorizationGrantTypes { grantTypes ->
                grantTypes.addAll(
                    StringUtils.commaDelimitedListToSet(row[RegisteredClients.authorizationGrantTypes])
                        .map { AuthorizationGrantType(it) })
            }
            .scopes { scopes ->
                scopes.addAll(
                    StringUtils.commaDelimitedListToSet(row[RegisteredClients.scopes])
                )
            }
            .redirectUris { redirectUris ->
                redirectUris.addAll(
                    StringUtils.commaDelimitedListToSet(row[RegisteredClients.redirectUris])
                )
            }
            .postLogoutRedirectUris { postLogoutRedirectUris ->
                postLogoutRedirectUris.addAll(
                    StringUtils.commaDelimitedListToSet(row[RegisteredClients.postLogoutRedirectUris])
                )
            }
            .clientSettings(clientSettings)
            .tokenSettings(tokenSettings)
            .build()
    }
}

/**
 * Reads the raw string setting and parses it; a client without the setting returns null.
 */
fun RegisteredClient.tenantId(): TenantId? =
    clientSettings.getSetting<String?>("tenantId")?.let { TenantId.fromString(it) }

/**
 * With a null tenant the builder is returned unchanged; otherwise the tenant is stored as the
 * string that tenantId() later parses with TenantId.fromString.
 */
fun ClientSettings.Builder.tenantId(tenantId: TenantId?) = tenantId?.let { setting("tenantId", it.toTypedString()) }
    ?: this
