/*
 * Holds a profile's TOTP device: its encrypted secret, confirmation state and timestamps, with the
 * id defaulting to a random UUID and createdAt to now.
 */
package de.braretix.authorization.totp

import de.braretix.authorization.id.ProfileId

import java.time.Instant
import java.util.UUID

data class TOTPDevice(
    val id: UUID = UUID.randomUUID(),
    val profileId: ProfileId,
    val encryptedSecret: String,
    val confirmed: Boolean = false,
    val createdAt: Instant = Instant.now(),
    val confirmedAt: Instant? = null,
)
