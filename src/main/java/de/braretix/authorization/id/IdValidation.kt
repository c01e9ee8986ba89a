package de.braretix.authorization.id

import java.util.UUID

/**
 * A leading minus is accepted; values outside the Long range give false.
 */
fun isValidLong(string: String): Boolean = string.toLongOrNull() != null

fun isValidUuid(string: String): Boolean = try {
    // UUID.fromString also accepts shortened groups such as "1-2-3-4-5", so the round trip must
    // give the same text back.
    UUID.fromString(string).toString().equals(string, ignoreCase = true)
} catch (e: IllegalArgumentException) {
    false
}
