package de.braretix.authorization.oauth2

import com.fasterxml.jackson.annotation.JsonProperty
import org.springframework.security.core.GrantedAuthority

/**
 * A granted authority as toro sends it: {"authority": "ROLE_USER"}.
 */
data class Authority(@JsonProperty("authority") private val name: String) : GrantedAuthority {
    /**
     * The JSON key stays "authority" although the property is called name.
     */
    override fun getAuthority(): String = name
}
