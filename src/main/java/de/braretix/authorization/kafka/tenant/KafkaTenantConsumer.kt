/*
 * Applies each record of the just.tenants topic to tenant settings. A null payload, which the
 * deserializer returns for a tombstone, deletes settings for the tenant named by the record key;
 * otherwise settings are inserted for the payload's id unless that tenant already has them.
 */
package de.braretix.authorization.kafka.tenant

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.settings.SettingsService
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.kafka.support.KafkaHeaders
import org.springframework.messaging.handler.annotation.Header
import org.springframework.messaging.handler.annotation.Payload
import org.springframework.stereotype.Component

@Component
class KafkaTenantConsumer(
        private val settingsService: SettingsService
) {

    @KafkaListener(topics = ["just.tenants"], containerFactory = "tenantListenerContainerFactory")
    fun listen(
            @Header(KafkaHeaders.RECEIVED_KEY) key: String,
            @Payload(required = false) payload: TenantData?
    ) {
        if (payload == null) {
            // The key must parse as a TenantId here.
            val tenantId = TenantId.fromString(key)
            settingsService.delete(tenantId)
        } else {
            settingsService.insertIfTenantDoesNotExist(payload.id)
        }
    }
}
