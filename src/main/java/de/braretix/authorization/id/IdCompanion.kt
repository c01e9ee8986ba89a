/*
 * Shared parsing rules for typed ids: a string is valid when, after trimming, it starts with the
 * type name plus ItemId.SEPARATOR, for example "PROFILE,".
 */
package de.braretix.authorization.id

sealed interface IdCompanion {
    val type: ItemId.Type
    val jsonKey: String
    val prefix: String get() = "${type.name}${ItemId.SEPARATOR}"
    fun random(): ItemId

    fun isValid(string: String): Boolean {
        return string.trim().startsWith(prefix)
    }
    fun fromString(string: String): ItemId

    fun getValueWithoutPrefix(string: String): String {
        return string.trim().substringAfter(ItemId.SEPARATOR)
    }
}
