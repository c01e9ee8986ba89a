/*
 * Wire shape of a tenant record, whose required id maps directly to TenantData.
 */
package de.braretix.authorization.kafka.tenant

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.authorization.id.TenantId

data class KafkaTenantMessage(
        @JsonProperty(value = "id", required = true)
        val id: TenantId
) {
    fun toTenantData(): TenantData = TenantData(
            id = id
    )
}
