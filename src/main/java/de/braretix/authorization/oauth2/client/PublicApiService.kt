/*
 * Manages the OAuth2 clients behind a tenant's public API: it creates clients, rotates their
 * secrets, updates, deletes and lists them as RegisteredClient records through
 * ExposedRegisteredClientRepository. Every public method calls
 * PermissionConnector.requireMayManage before it reads or writes client data. Creating a client
 * and rotating its secret both make a random secret, store only its encoded form and hand the raw
 * value back in the response. Private helpers at the bottom convert scope and grant-type strings
 * to and from the Scope and GrantType enums.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.connector.PermissionConnector
import de.braretix.authorization.controller.internal.PublicApiClient
import de.braretix.authorization.controller.internal.PublicApiClientCreateRequest
import de.braretix.authorization.controller.internal.PublicApiClientCreateResponse
import de.braretix.authorization.controller.internal.PublicApiClientUpdateRequest
import de.braretix.authorization.token.Scope

import java.time.Duration
import java.util.UUID

import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.springframework.security.crypto.keygen.Base64StringKeyGenerator
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.ClientAuthenticationMethod
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Transactional
class PublicApiService(
    private val clientRepository: ExposedRegisteredClientRepository,
    private val passwordEncoder: PasswordEncoder,
    private val permissionConnector: PermissionConnector
) {
    fun createClient(createRequest: PublicApiClientCreateRequest, authContext: JustAuthorizationContext): PublicApiClientCreateResponse {
        // All Public API endpoints are associated with a tenant
        requireNotNull(authContext.tenantId)
        // The permission check uses the caller's tenant, and the client below is created under
        // that same tenant through ClientSettings.
        permissionConnector.requireMayManage(authContext.tenantId, authContext.profileId)
        // Each requested scope must be a public API scope; an empty scope set passes, because
        // containsAll of an empty collection is true.
        require(Scope.getAllPublicApiScopes().containsAll(createRequest.scopes)) {
            "Invalid Public API scopes"
        }

        val clientId = UUID.randomUUID()
        val clientName = createRequest.clientName.trim()
        // The tenant is stored with the client; the other methods later check permission against
        // client.tenantId().
        val clientSettings = ClientSettings.builder()
            .tenantId(authContext.tenantId)
            .build()
        val tokenSettings = TokenSettings.builder()
            // Issue a new refresh token on every refresh
            .reuseRefreshTokens(false)
            // Enable opaque tokens
            .accessTokenFormat(OAuth2TokenFormat.REFERENCE)
            .accessTokenTimeToLive(Duration.ofHours(1))
            .refreshTokenTimeToLive(Duration.ofDays(1))
            .build()

        // The raw secret lives only in memory and in this method's response, and only its encoded
        // hash is persisted, so a lost secret cannot be recovered and must be replaced through
        // generateNewClientSecret.
        val rawRandomPassword = Base64StringKeyGenerator().generateKey()
        // With CLIENT_SECRET_POST the client sends its id and secret in the token request body;
        // the name and each redirect URI are trimmed before they are stored.
        val newClient = RegisteredClient.withId(UUID.randomUUID().toString())
            .clientId(clientId.toString())
            .clientName(clientName)
            .clientSecret(passwordEncoder.encode(rawRandomPassword))
            .clientSettings(clientSettings)
            .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
            .tokenSettings(tokenSettings)
            .scopes { scopes ->
                scopes.addAll(getScopesFromEnum(createRequest.scopes))
            }
            .redirectUris { redirectUrls ->
                redirectUrls.addAll(createRequest.redirectUris.map { it.trim() })
            }
            .authorizationGrantTypes { authorizationGrants ->
                authorizationGrants.addAll(
                    getAuthorizationGrantTypesFromEnum(createRequest.authorizationGrantTypes)
                )
            }
            .build()

        clientRepository.save(newClient)
        return PublicApiClientCreateResponse(
            newClient.clientId,
            rawRandomPassword,
            newClient.clientName,
            newClient.redirectUris,
            getGrantTypeEnums(newClient.authorizationGrantTypes),
            getScopeEnums(newClient.scopes)
        )
    }

    /**
     * Rotates the secret by replacing the stored hash; the response is built from the client
     * loaded before the update, and only the secret differs from that copy.
     */
    fun generateNewClientSecret(clientId: String, authContext: JustAuthorizationContext): PublicApiClientCreateResponse {
        val client = getClientAndCheckPermissions(clientId, authContext)
        val rawRandomPassword = Base64StringKeyGenerator().generateKey()
        // Encode password
        val encodedPassword = passwordEncoder.encode(rawRandomPassword)
        // Update the client
        clientRepository.updateClientSecret(clientId, encodedPassword)

        return PublicApiClientCreateResponse(
            client.clientId,
            rawRandomPassword,
            client.clientName,
            client.redirectUris,
            getGrantTypeEnums(client.authorizationGrantTypes),
            getScopeEnums(client.scopes)
        )
    }

    /**
     * Fails with IllegalArgumentException if the client is unknown or has no tenant; permission is
     * checked against the client's own tenant, so authContext.tenantId is not needed here.
     */
    private fun getClientAndCheckPermissions(clientId: String, authContext: JustAuthorizationContext) = requireNotNull(clientRepository.findByClientId(clientId)).also { client ->
        val tenantId = requireNotNull(client.tenantId())
        permissionConnector.requireMayManage(tenantId, authContext.profileId)
    }

    fun deleteClient(clientId: String, authContext: JustAuthorizationContext) {
        val client = getClientAndCheckPermissions(clientId, authContext)
        // Deletes by the client id of the row already loaded and authorised above.
        RegisteredClients.deleteWhere {
            this.clientId.eq(client.clientId)
        }
    }

    /**
     * Two permission checks must both pass, one for the caller's tenant and one for the client's
     * tenant, so a manager of one tenant cannot edit another tenant's client without also managing
     * that tenant.
     */
    fun updateClient(clientId: String, updateRequest: PublicApiClientUpdateRequest, authContext: JustAuthorizationContext): PublicApiClient {
        // All Public API endpoints are associated with a tenant
        requireNotNull(authContext.tenantId)
        permissionConnector.requireMayManage(authContext.tenantId, authContext.profileId)

        // Check if there's a client
        val originClient = clientRepository.findByClientId(clientId)
            ?: throw IllegalArgumentException("Public API client with the ID '$clientId' doesn't exist")
        permissionConnector.requireMayManage(requireNotNull(originClient.tenantId()), authContext.profileId)

        // Uses the stored clientId of the loaded client rather than the raw path argument.
        val updatedClient = clientRepository.updatePublicApiClient(originClient.clientId, updateRequest)

        return updatedClient.let {
            PublicApiClient(
                it.clientId,
                it.clientName,
                it.redirectUris,
                getGrantTypeEnums(it.authorizationGrantTypes),
                getScopeEnums(it.scopes)
            )
        }
    }

    fun getAllClients(authContext: JustAuthorizationContext): List<PublicApiClient> {
        // All Public API endpoints are associated with a tenant
        requireNotNull(authContext.tenantId)
        permissionConnector.requireMayManage(authContext.tenantId, authContext.profileId)

        // Drops any tenant client whose scopes share nothing with Scope.getAllPublicApiValues(),
        // so other OAuth2 clients of the tenant stay hidden; a null repository result becomes an
        // empty list.
        return clientRepository.findByTenantId(authContext.tenantId)?.filter { registeredClient ->
            Scope.getAllPublicApiValues().intersect(registeredClient.scopes).isNotEmpty()
        }?.map { registeredClient ->
            PublicApiClient(
                registeredClient.clientId,
                registeredClient.clientName,
                registeredClient.redirectUris,
                getGrantTypeEnums(registeredClient.authorizationGrantTypes),
                getScopeEnums(registeredClient.scopes)
            )
        } ?: listOf() // Return empty list instead of null
    }

    private fun getScopesFromEnum(scopes: Set<Scope>): List<String> = scopes.map { it.value }

    /**
     * Wraps each GrantType enum's string value in Spring's AuthorizationGrantType, which compares
     * grant types by that string.
     */
    private fun getAuthorizationGrantTypesFromEnum(authorizationGrantTypes: Set<GrantType>): List<AuthorizationGrantType> = authorizationGrantTypes.map {
        AuthorizationGrantType(it.value)
    }

    /**
     * The reverse of getScopesFromEnum; returning a Set collapses any duplicate mappings.
     */
    private fun getScopeEnums(scopes: Set<String>): Set<Scope> = scopes.map { Scope.getEnumFromValue(it) }.toSet()

    private fun getGrantTypeEnums(authorizationGrantTypes: Set<AuthorizationGrantType>): Set<GrantType> = authorizationGrantTypes.map { GrantType.getEnumFromValue(it.value) }.toSet()
}
