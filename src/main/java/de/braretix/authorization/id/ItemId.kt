package de.braretix.authorization.id

sealed interface ItemId {
    enum class Type {
        PROFILE, TENANT;
    }
    companion object {
        const val SEPARATOR = ","
        fun fromString(string: String): ItemId {
            // valueOf throws IllegalArgumentException when the text before the separator is not a
            // known type, e.g. "USER,1".
            return when (Type.valueOf(string.trim().substringBefore(SEPARATOR))) {
                Type.PROFILE -> ProfileId.fromString(string)
                Type.TENANT -> TenantId.fromString(string)
            }
        }
        fun getJsonKey(itemId: ItemId): String {
            return when (itemId) {
                is ProfileId -> ProfileId.jsonKey
                is TenantId -> TenantId.jsonKey
            }
        }
    }

    /**
     * The value of the typed id which normally is of type int, long, guid or similar
     */
    val value: Any

    /**
     * Creates a String which contains the type and value
     */
    fun toTypedString(): String
}
