/*
 * Turns the JSON value of a tenant record into TenantData by way of KafkaTenantMessage, ignoring
 * unknown JSON fields and reading TenantId values through the registered TenantIdDeserializer
 * module.
 */
package de.braretix.authorization.kafka.tenant

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.authorization.id.TenantIdDeserializer
import org.apache.kafka.common.serialization.Deserializer
import org.springframework.kafka.support.serializer.DeserializationException

class KafkaTenantDeserializer : Deserializer<TenantData> {
    private val jsonMapper = ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .also { it.registerModule(TenantIdDeserializer) }

    /**
     * A tombstone arrives as null data and gives a null payload, which the listener takes as a
     * deleted tenant.
     */
    override fun deserialize(topic: String, data: ByteArray?): TenantData? {
        if (data == null) return null
        try {
            return jsonMapper.readValue(data, KafkaTenantMessage::class.java).toTenantData()
        } catch (e: Exception) {
            // Any parse failure, such as a missing id, is wrapped with the raw bytes so the error
            // handler receives them; the false flag marks it as a value failure, not a key
            // failure.
            throw DeserializationException("Failed to deserialize data to UserGroup", data, false, e)
        }
    }
}
