/*
 * Jackson serializer for Instant fields that must appear as whole seconds.
 */
package de.braretix.authorization.token

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import java.time.Instant

/**
 * Writes an Instant as seconds since the epoch.
 */
class InstantToEpochSecondSerializer : JsonSerializer<Instant>() {
    override fun serialize(value: Instant, gen: JsonGenerator, serializers: SerializerProvider) {
        // The fraction is dropped; for example, 1970-01-01T00:00:01.9Z is written as 1.
        gen.writeNumber(value.epochSecond)
    }
}
