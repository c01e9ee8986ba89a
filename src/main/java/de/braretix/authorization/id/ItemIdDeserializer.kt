package de.braretix.authorization.id

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule

/**
 * Jackson module that reads ItemId, ProfileId and TenantId from their typed form.
 */
object ItemIdDeserializer : SimpleModule("ItemIdDeserializer") {
    init {
        // Each type gets its own entry, as these deserializers are looked up by exact target
        // class.
        addDeserializer(ItemId::class.java, typedIdDeserializer(ItemId::fromString))
        addDeserializer(ProfileId::class.java, typedIdDeserializer(ProfileId::fromString))
        addDeserializer(TenantId::class.java, typedIdDeserializer(TenantId::fromString))
    }
}

/**
 * Jackson module that reads TenantId from its typed form, e.g. "TENANT,<uuid>".
 */
object TenantIdDeserializer : SimpleModule("TenantIdDeserializer") {
    init {
        addDeserializer(TenantId::class.java, typedIdDeserializer(TenantId::fromString))
    }
}

private fun <T : ItemId> typedIdDeserializer(parse: (String) -> T) = object : JsonDeserializer<T>() {
    // The token is read as text; parsing and its errors are left to the given function.
    override fun deserialize(parser: JsonParser, context: DeserializationContext): T = parse(parser.valueAsString)
}
