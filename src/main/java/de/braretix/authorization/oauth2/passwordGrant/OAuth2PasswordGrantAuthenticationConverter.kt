/*
 * Turns a token request whose grant_type is password into an
 * OAuth2PasswordGrantAuthenticationToken, and returns null for any other grant type. It takes the
 * client principal from the current security context. It reads scope, username and password from
 * the parameters kept by getFormParameters. The scope value becomes a set of strings.
 */
package de.braretix.authorization.oauth2.passwordGrant

import jakarta.servlet.http.HttpServletRequest
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames
import org.springframework.security.web.authentication.AuthenticationConverter
import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap
import org.springframework.util.StringUtils

class OAuth2PasswordGrantAuthenticationConverter : AuthenticationConverter {
    override fun convert(request: HttpServletRequest): Authentication? {
        val grantType = request.getParameter(OAuth2ParameterNames.GRANT_TYPE)
        if (PASSWORD_GRANT_TYPE.value != grantType) {
            return null
        }
        val clientPrincipal = SecurityContextHolder.getContext().authentication
        val parameters = getFormParameters(request)
        // The space-separated scope value becomes a set, with trailing empty pieces dropped and
        // duplicates merged. For example, "read write " splits to read, write and an empty piece,
        // which gives {read, write}. A missing scope gives an empty set.
        val scopes = parameters.getFirst(OAuth2ParameterNames.SCOPE)?.split(" ")?.dropLastWhile { it.isEmpty() }?.toSet().orEmpty()
        val username = parameters.getFirst("username")!!
        val password = parameters.getFirst("password")!!
        return OAuth2PasswordGrantAuthenticationToken(
            username, password,
            clientPrincipal!!, scopes,
        )
    }

    companion object {
        // Collects only the parameters that do not appear in the query string
        private fun getFormParameters(request: HttpServletRequest): MultiValueMap<String, String> {
            val parameterMap = request.parameterMap

            val parameters: MultiValueMap<String, String> = LinkedMultiValueMap()
            for ((key, values) in parameterMap.entries) {
                // With no query string the empty string excludes nothing. Otherwise a key is
                // dropped if its name occurs anywhere in the query text, so a query of
                // "grant_type=password" leaves grant_type out of the result.
                val queryString = if (StringUtils.hasText(request.queryString)) request.queryString else ""
                if (!queryString.contains(key) && values.isNotEmpty()) {
                    for (value in values) {
                        parameters.add(key, value)
                    }
                }
            }
            return parameters
        }

        /**
         * The converter, the provider and the token all use this constant for the grant type
         * value.
         */
        val PASSWORD_GRANT_TYPE: AuthorizationGrantType = AuthorizationGrantType("password")
    }
}
