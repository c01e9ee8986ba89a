/*
 * Completes the password grant by checking the client and scopes, loading the user through
 * JustAuthenticationProvider, issuing a bearer access token and storing an OAuth2Authorization for
 * it. authenticate runs these steps in a fixed order: client and grant-type check, scope check,
 * user lookup, token generation, then save. A rejected client, an unknown scope or a null token
 * throws OAuth2AuthenticationException before anything is saved. supports accepts only
 * OAuth2PasswordGrantAuthenticationToken and its subclasses, which matches the cast at the top of
 * authenticate.
 */
package de.braretix.authorization.oauth2.passwordGrant

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.JustAuthenticationProvider
import org.springframework.security.authentication.AuthenticationProvider
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.core.OAuth2AccessToken
import org.springframework.security.oauth2.core.OAuth2AuthenticationException
import org.springframework.security.oauth2.core.OAuth2Error
import org.springframework.security.oauth2.core.OAuth2ErrorCodes
import org.springframework.security.oauth2.core.OAuth2Token
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken
import org.springframework.security.oauth2.server.authorization.context.AuthorizationServerContextHolder
import org.springframework.security.oauth2.server.authorization.token.DefaultOAuth2TokenContext
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenContext
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator

class OAuth2PasswordGrantAuthenticationProvider(private val justAuthenticationProvider: JustAuthenticationProvider,
                                                private val authorizationService: OAuth2AuthorizationService,
                                                private val tokenGenerator: OAuth2TokenGenerator<out OAuth2Token>,
) : AuthenticationProvider {
    override fun authenticate(authentication: Authentication): Authentication {
        authentication as OAuth2PasswordGrantAuthenticationToken

        val clientPrincipal = getAuthenticatedClientElseThrowInvalidClient(authentication)
        val registeredClient = clientPrincipal.registeredClient
        // A client with no registration, or one not registered for the password grant, is rejected
        // with unauthorized_client.
        if (registeredClient == null || authentication.grantType !in registeredClient.authorizationGrantTypes) {
            throw OAuth2AuthenticationException(OAuth2ErrorCodes.UNAUTHORIZED_CLIENT)
        }

        // Each requested scope must be registered for the client, and one unknown scope rejects
        // the whole request. For example, asking for {read, admin} when only read is registered
        // fails. An empty request passes and grants no scopes.
        for (scope in authentication.scopes) {
            if (scope !in registeredClient.scopes) {
                throw OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_SCOPE)
            }
        }
        val authorizedScopes = authentication.scopes.toMutableSet()

        val justUser = justAuthenticationProvider.retrieveUser(
            authentication.username, authentication.password)
        // The user principal carries no credentials, only the loaded user and its authorities.
        val userPrincipal = UsernamePasswordAuthenticationToken(justUser, null, justUser.authorities)

        val context: OAuth2TokenContext = DefaultOAuth2TokenContext.builder()
            .registeredClient(registeredClient)
            .principal(userPrincipal)
            .authorizationServerContext(AuthorizationServerContextHolder.getContext())
            .authorizedScopes(authorizedScopes)
            .tokenType(OAuth2TokenType.ACCESS_TOKEN)
            .authorizationGrantType(OAuth2PasswordGrantAuthenticationConverter.PASSWORD_GRANT_TYPE)
            .authorizationGrant(authentication)
            .put("roles", justUser.authorities.map { it.authority }.toSet())
            .build()

        // A null result from the generator becomes a server_error with a fixed description.
        val generatedAccessToken = tokenGenerator.generate(context)
            ?: throw OAuth2AuthenticationException(
                OAuth2Error(OAuth2ErrorCodes.SERVER_ERROR,
                    "The token generator failed to generate the access token.", ERROR_URI))

        // The generated token is rebuilt as a bearer token that keeps its value and times and
        // takes the context's authorized scopes.
        val accessToken = OAuth2AccessToken(
            OAuth2AccessToken.TokenType.BEARER,
            generatedAccessToken.tokenValue,
            generatedAccessToken.issuedAt,
            generatedAccessToken.expiresAt,
            context.authorizedScopes)

        // This map is stored under the token's claims-metadata entry. A null tenant or an empty
        // scope set leaves its key out.
        val tokenMetadata = HashMap<String, Any>()
        tokenMetadata[ProfileId.jsonKey] = justUser.profileId.toTypedString()
        if (justUser.tenantId != null) {
            tokenMetadata[TenantId.jsonKey] = justUser.tenantId.toTypedString()
        }
        tokenMetadata["username"] = justUser.username
        if (authorizedScopes.isNotEmpty()) {
            tokenMetadata["scope"] = authorizedScopes
        }
        tokenMetadata["roles"] = justUser.authorities.map { it.authority }.toMutableSet()

        val authorization = OAuth2Authorization.withRegisteredClient(registeredClient)
                .principalName(justUser.username)
                .authorizationGrantType(OAuth2PasswordGrantAuthenticationConverter.PASSWORD_GRANT_TYPE)
                .token(accessToken) { claims -> claims[OAuth2Authorization.Token.CLAIMS_METADATA_NAME] = tokenMetadata }
                .build()

        // The authorization is saved before the result is built, so it exists in the service once
        // the token is returned.
        authorizationService.save(authorization)

        // The result carries the registered client, the client principal and the access token,
        // with no refresh token on this path.
        return OAuth2AccessTokenAuthenticationToken(registeredClient, clientPrincipal, accessToken)
    }

    override fun supports(authentication: Class<*>): Boolean {
        return OAuth2PasswordGrantAuthenticationToken::class.java.isAssignableFrom(authentication)
    }

    companion object {
        private const val ERROR_URI = "ACCESS_TOKEN_REQUEST_ERROR_URI"
    }
}
