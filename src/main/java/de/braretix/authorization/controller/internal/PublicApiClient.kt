/*
 * Request and response bodies of the public API client endpoints. Only the create response has a
 * secret; the list and update view leaves it out.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.oauth2.client.GrantType
import de.braretix.authorization.token.Scope

/**
 * View returned by listing and update, without a secret.
 */
data class PublicApiClient(
    val clientId: String,
    val clientName: String,
    val redirectUris: Set<String>,
    val authorizationGrantTypes: Set<GrantType>,
    val scopes: Set<Scope>,
)

/**
 * redirectUris defaults to an empty set, while the other three fields have no default.
 */
data class PublicApiClientCreateRequest(
    val clientName: String,
    val redirectUris: Set<String> = emptySet(),
    val authorizationGrantTypes: Set<GrantType>,
    val scopes: Set<Scope>,
)

/**
 * Carries the only copy of the plain client secret.
 */
data class PublicApiClientCreateResponse(
    val clientId: String,
    val clientSecret: String,
    val clientName: String,
    val redirectUris: Set<String>,
    val authorizationGrantTypes: Set<GrantType>,
    val scopes: Set<Scope>,
)

/**
 * redirectUris is nullable here with no default, unlike the non-null sets of the create request.
 */
data class PublicApiClientUpdateRequest(
    val clientName: String,
    val redirectUris: Set<String>?,
    val authorizationGrantTypes: Set<GrantType>,
    val scopes: Set<Scope>,
)
