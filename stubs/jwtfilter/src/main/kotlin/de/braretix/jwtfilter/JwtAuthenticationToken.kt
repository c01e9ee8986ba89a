// Stand-in for the maker's de.braretix.jwtfilter library, written from its callers in this project.
package de.braretix.jwtfilter

import org.springframework.security.authentication.AbstractAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority

/**
 * A request authenticated by a valid JWT: the principal is the typed profile id ("PROFILE," plus
 * the subject), the credentials are the raw token and customJwtClaims holds the other claims.
 */
class JwtAuthenticationToken(
    private val principal: String,
    private val jwt: String,
    val customJwtClaims: Map<String, Any?>,
) : AbstractAuthenticationToken(listOf(SimpleGrantedAuthority("ROLE_USER"))) {

    init {
        isAuthenticated = true
    }

    override fun getPrincipal(): String = principal

    override fun getCredentials(): String = jwt
}
