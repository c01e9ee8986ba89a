/*
 * Holds the password grant's username, password, requested scopes and client principal. The
 * superclass gets the password grant type, and clientId defaults to the client principal's name.
 */
package de.braretix.authorization.oauth2.passwordGrant

import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationGrantAuthenticationToken

data class OAuth2PasswordGrantAuthenticationToken(
    val username: String,
    val password: String,
    val clientPrincipal: Authentication,
    val scopes: Set<String>,
    val clientId: String = clientPrincipal.name
) : OAuth2AuthorizationGrantAuthenticationToken(
    OAuth2PasswordGrantAuthenticationConverter.PASSWORD_GRANT_TYPE,
    clientPrincipal,
    null
)
