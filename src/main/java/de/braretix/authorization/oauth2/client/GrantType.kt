/*
 * Pairs each supported OAuth2 grant type with Spring Security's AuthorizationGrantType and its
 * string value, and looks an entry up again from that string.
 */
package de.braretix.authorization.oauth2.client

import org.springframework.security.oauth2.core.AuthorizationGrantType

/**
 * Each entry's value is copied from its own authorizationGrantType, so the two properties always
 * carry the same string.
 */
enum class GrantType(val value: String, val authorizationGrantType: AuthorizationGrantType) {
    AUTHORIZATION_CODE(AuthorizationGrantType.AUTHORIZATION_CODE.value, AuthorizationGrantType.AUTHORIZATION_CODE),
    REFRESH_TOKEN(AuthorizationGrantType.REFRESH_TOKEN.value, AuthorizationGrantType.REFRESH_TOKEN),
    CLIENT_CREDENTIALS(AuthorizationGrantType.CLIENT_CREDENTIALS.value, AuthorizationGrantType.CLIENT_CREDENTIALS),
    PASSWORD(AuthorizationGrantType.PASSWORD.value, AuthorizationGrantType.PASSWORD),
    JWT_BEARER(AuthorizationGrantType.JWT_BEARER.value, AuthorizationGrantType.JWT_BEARER),
    DEVICE_CODE(AuthorizationGrantType.DEVICE_CODE.value, AuthorizationGrantType.DEVICE_CODE),
    TOKEN_EXCHANGE(AuthorizationGrantType.TOKEN_EXCHANGE.value, AuthorizationGrantType.TOKEN_EXCHANGE);

    companion object {
        fun getEnumFromValue(value: String): GrantType {
            // Scans the entries in order with exact, case-sensitive matching; an unlisted string
            // such as "implicit" throws instead of returning null.
            return entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unknown value $value")
        }
    }
}
