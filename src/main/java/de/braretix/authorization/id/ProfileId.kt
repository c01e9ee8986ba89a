/*
 * Wraps a Long profile id whose text form is the type prefix followed by the number, for example
 * "PROFILE,42". Every builder in the companion goes through fromString, which checks the prefix
 * and the value before constructing and throws IdParseException on a bad string. toString gives
 * the same typed form that fromString reads.
 */
package de.braretix.authorization.id

import com.fasterxml.jackson.annotation.JsonCreator
import kotlin.jvm.JvmStatic

/**
 * A branded long that is used as id of a profile
 */
data class ProfileId private constructor(override val value: Long): ItemId {
    override fun toTypedString(): String {
        return "${Companion.prefix}$value"
    }
    companion object: IdCompanion {
        override val type: ItemId.Type = ItemId.Type.PROFILE
        override val jsonKey: String = "profileId"
        override fun random(): Nothing {
            throw UnsupportedOperationException("Not supported for Ids with value of type Long")
        }

        override fun isValid(string: String): Boolean {
            return super<IdCompanion>.isValid(string) && isValidLong(getValueWithoutPrefix(string))
        }

        @JsonCreator
        @JvmStatic
        override fun fromString(string: String): ProfileId {
            return if (isValid(string)) {
                ProfileId(value = getValueWithoutPrefix(string).toLong())
            } else {
                throw IdParseException(string, type)
            }
        }
        fun fromStringValue(value: String): ProfileId {
            return fromString(prefix + value)
        }
        fun fromValue(value: Long): ProfileId {
            // The Long is turned into text and parsed again, so it passes the same checks as any
            // incoming string.
            return fromString(prefix + value)
        }
    }

    override fun toString(): String {
        return toTypedString()
    }
}
