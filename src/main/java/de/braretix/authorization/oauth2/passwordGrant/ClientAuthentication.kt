/*
 * Shared check for grant providers: the authentication's principal must be a client token that is
 * already marked authenticated, or the grant fails with invalid_client.
 */
package de.braretix.authorization.oauth2.passwordGrant

import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.core.OAuth2AuthenticationException
import org.springframework.security.oauth2.core.OAuth2ErrorCodes
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientAuthenticationToken

/**
 * The grant's principal must be a client that authenticated at the token endpoint.
 */
fun getAuthenticatedClientElseThrowInvalidClient(authentication: Authentication): OAuth2ClientAuthenticationToken {
    val clientPrincipal = authentication.principal
    // A client token that is not yet authenticated fails here just like a principal of another
    // type.
    if (clientPrincipal is OAuth2ClientAuthenticationToken && clientPrincipal.isAuthenticated) {
        return clientPrincipal
    }
    throw OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_CLIENT)
}
