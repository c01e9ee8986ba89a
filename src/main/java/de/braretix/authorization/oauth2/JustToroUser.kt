/*
 * User record read from JSON by Jackson and exposed to Spring Security as UserDetails. Each getter
 * returns its constructor field unchanged, and the four status flags are what the provider's
 * pre-checks test. profileId must be present in the JSON, while a missing tenantId leaves it null.
 */
package de.braretix.authorization.oauth2

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.userdetails.UserDetails

data class JustToroUser @JsonCreator constructor(
    @JsonProperty(required = true) val profileId: ProfileId,
    @JsonProperty(required = false) val tenantId: TenantId?,
    private val username: String,
    private val password: String?,
    private val authorities: List<Authority>,
    private val accountNonExpired: Boolean,
    private val accountNonLocked: Boolean,
    private val credentialsNonExpired: Boolean,
    private val enabled: Boolean
) : UserDetails {
    /**
     * Returning the Authority list as a GrantedAuthority list compiles only because Authority is a
     * GrantedAuthority subtype.
     */
    override fun getAuthorities(): List<GrantedAuthority> = authorities

    override fun getPassword(): String? = password

    override fun getUsername(): String = username

    override fun isAccountNonExpired(): Boolean = accountNonExpired

    override fun isAccountNonLocked(): Boolean = accountNonLocked

    override fun isCredentialsNonExpired(): Boolean = credentialsNonExpired

    override fun isEnabled(): Boolean = enabled
}
