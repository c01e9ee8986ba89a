/*
 * Lets Jackson write an ItemId as a single JSON string built by toTypedString, not as an object.
 */
package de.braretix.authorization.id

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule

/**
 * Jackson module that writes every ItemId in its typed form, e.g. "PROFILE,42".
 */
object ItemIdSerializer : SimpleModule("ItemIdSerializer") {
    init {
        // Registered for the base type ItemId; SimpleModule serializer lookup also walks
        // superclasses, so subtypes are written the same way.
        addSerializer(ItemId::class.java, object : JsonSerializer<ItemId>() {
            override fun serialize(value: ItemId, gen: JsonGenerator, serializers: SerializerProvider) {
                gen.writeString(value.toTypedString())
            }
        })
    }
}
