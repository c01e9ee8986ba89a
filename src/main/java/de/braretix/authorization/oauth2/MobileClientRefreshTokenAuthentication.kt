/*
 * Lets a public client use the refresh_token grant without a secret, in two steps. The converter
 * turns a matching token request into an unauthenticated OAuth2ClientAuthenticationToken with
 * method NONE. It copies the request parameters, grant_type included, into the token's additional
 * parameters. The provider reads grant_type from there to recognise its own case, looks up the
 * registered client and returns an authenticated token for it. Both return null for requests they
 * do not handle, so the next converter or provider gets its turn.
 */
package de.braretix.authorization.oauth2

import jakarta.servlet.http.HttpServletRequest
import org.springframework.http.HttpHeaders
import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.ClientAuthenticationMethod
import org.springframework.security.oauth2.core.OAuth2AuthenticationException
import org.springframework.security.oauth2.core.OAuth2ErrorCodes
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientAuthenticationToken
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.web.authentication.AuthenticationConverter
import org.springframework.security.authentication.AuthenticationProvider

/**
 * A public (mobile) client refreshes its tokens with its client_id alone: a refresh_token request
 * with a client_id and no secret becomes an unauthenticated client token with method NONE.
 */
class MobileClientRefreshTokenAuthenticationConverter : AuthenticationConverter {
    override fun convert(request: HttpServletRequest): Authentication? {
        // Null when the parameter is missing.
        val clientId = request.getParameter(OAuth2ParameterNames.CLIENT_ID)
        // Any one of these hands the request on: another grant, a missing or blank client_id, or a
        // secret sent either as a parameter or in the Authorization header, which is left to
        // secret-based client authentication.
        if (request.getParameter(OAuth2ParameterNames.GRANT_TYPE) != AuthorizationGrantType.REFRESH_TOKEN.value ||
            clientId.isNullOrBlank() ||
            request.getParameter(OAuth2ParameterNames.CLIENT_SECRET) != null ||
            request.getHeader(HttpHeaders.AUTHORIZATION) != null
        ) {
            // Null means this converter does not apply; it is not an error.
            return null
        }
        // Each parameter keeps only its first value, so scope=a&scope=b becomes scope=a. client_id
        // is dropped because it becomes the principal.
        val additionalParameters: Map<String, Any> = request.parameterMap
            .filterKeys { it != OAuth2ParameterNames.CLIENT_ID }
            .mapValues { it.value.first() }
        // This constructor has no registered client, so the token is still unauthenticated and has
        // to pass the provider.
        return OAuth2ClientAuthenticationToken(clientId, ClientAuthenticationMethod.NONE, null, additionalParameters)
    }
}

/**
 * Authenticates the token of MobileClientRefreshTokenAuthenticationConverter when the registered
 * client is public and may refresh; every other client authentication is left to the default
 * providers.
 */
class MobileClientRefreshTokenAuthenticationProvider(
    private val registeredClientRepository: RegisteredClientRepository,
) : AuthenticationProvider {

    override fun authenticate(authentication: Authentication): Authentication? {
        // The unchecked cast relies on supports admitting only OAuth2ClientAuthenticationToken and
        // its subclasses.
        val clientAuthentication = authentication as OAuth2ClientAuthenticationToken
        // Returns null for tokens this provider does not own, such as one with client_secret_basic
        // or a NONE token for another grant, so another provider can handle them.
        if (clientAuthentication.clientAuthenticationMethod != ClientAuthenticationMethod.NONE ||
            clientAuthentication.additionalParameters[OAuth2ParameterNames.GRANT_TYPE] != AuthorizationGrantType.REFRESH_TOKEN.value
        ) {
            return null
        }
        // The principal is the client_id string that the converter set.
        val client = registeredClientRepository.findByClientId(clientAuthentication.principal.toString())
        // Once the request is recognised, an unknown client, or one not registered for both NONE
        // and refresh_token, is rejected outright and not passed on.
        if (client == null ||
            ClientAuthenticationMethod.NONE !in client.clientAuthenticationMethods ||
            AuthorizationGrantType.REFRESH_TOKEN !in client.authorizationGrantTypes
        ) {
            throw OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_CLIENT)
        }
        // This constructor yields an authenticated token that carries the registered client, with
        // null credentials; the additional parameters are not copied into it.
        return OAuth2ClientAuthenticationToken(client, ClientAuthenticationMethod.NONE, null)
    }

    override fun supports(authentication: Class<*>): Boolean =
        OAuth2ClientAuthenticationToken::class.java.isAssignableFrom(authentication)
}
