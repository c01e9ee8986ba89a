/*
 * Wraps a UUID tenant id whose text form is "TENANT," followed by the UUID. Parsing goes through
 * fromString, which trims the input, checks both the prefix and the UUID text, and throws
 * IdParseException otherwise. Jackson also uses it for string input through JsonCreator.
 */
package de.braretix.authorization.id

import com.fasterxml.jackson.annotation.JsonCreator
import java.util.UUID
import kotlin.jvm.JvmStatic

/**
 * A branded UUID that is used as id of a tenant
 */
data class TenantId private constructor(override val value: UUID): ItemId {
    override fun toTypedString(): String {
        return "${Companion.prefix}$value"
    }
    companion object: IdCompanion {
        override val type: ItemId.Type = ItemId.Type.TENANT
        override val jsonKey: String = "tenantId"
        /**
         * Unlike ProfileId, random ids are supported here, and they skip string parsing entirely.
         */
        override fun random(): TenantId {
            return TenantId(UUID.randomUUID())
        }

        @JsonCreator
        @JvmStatic
        override fun fromString(string: String): TenantId {
            return if (isValid(string)) {
                TenantId(value = UUID.fromString(getValueWithoutPrefix(string)))
            } else {
                throw IdParseException(string, type)
            }
        }

        /**
         * Both checks must pass, because the prefix check alone would let any text after the
         * prefix reach UUID.fromString.
         */
        override fun isValid(string: String): Boolean {
            return super<IdCompanion>.isValid(string) && isValidUuid(getValueWithoutPrefix(string))
        }
        fun fromStringValue(value: String): TenantId {
            return fromString(prefix + value)
        }
        fun fromValue(value: UUID): TenantId {
            return fromString(prefix + value)
        }
    }

    override fun toString(): String {
        return toTypedString()
    }
}
