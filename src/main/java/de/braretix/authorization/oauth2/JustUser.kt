/*
 * Wraps an authenticated user's identity as a Spring Security UserDetails that Jackson can
 * serialize and restore. Each UserDetails accessor returns its constructor value unchanged, so an
 * instance is fixed once built. Jackson reads and writes the fields directly and ignores the
 * getters, so the private fields round-trip while the interface accessors play no part in JSON.
 */
package de.braretix.authorization.oauth2

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeInfo
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.userdetails.UserDetails

/**
 * Writes the concrete class name as a JSON property, so deserialization can rebuild a JustUser
 * even where the declared type is only UserDetails.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY)
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
)
/**
 * Jackson builds instances through this constructor, and profileId and tenantId must be present in
 * the JSON, although tenantId may be an explicit null.
 */
data class JustUser @JsonCreator constructor(
        @JsonProperty(required = true)
        val profileId: ProfileId,

        @JsonProperty(required = true)
        val tenantId: TenantId?,

        private val username: String,
        private val password: String?,
        private val authorities: List<GrantedAuthority>,
        private val accountNonExpired: Boolean,
        private val accountNonLocked: Boolean,
        private val credentialsNonExpired: Boolean,
        private val enabled: Boolean) : UserDetails {
    override fun getAuthorities(): List<GrantedAuthority> = authorities

    /**
     * Null for users built by JustUserDetailService, which never copies a credential.
     */
    override fun getPassword(): String? = password

    override fun getUsername(): String = username

    override fun isAccountNonExpired(): Boolean = accountNonExpired

    override fun isAccountNonLocked(): Boolean = accountNonLocked

    override fun isCredentialsNonExpired(): Boolean = credentialsNonExpired

    override fun isEnabled(): Boolean = enabled
}
