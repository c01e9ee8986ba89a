/*
 * Tenant as the listener sees it, holding only its id.
 */
package de.braretix.authorization.kafka.tenant

import de.braretix.authorization.id.TenantId

data class TenantData(
        val id: TenantId
)
