/*
 * Table that holds one TOTP secret per device, keyed by a UUID id, with its confirmation flag and
 * timestamps.
 */
package de.braretix.authorization.totp

import org.jetbrains.exposed.dao.id.UUIDTable
import org.jetbrains.exposed.sql.javatime.timestamp

object TOTPDevices : UUIDTable("totp_device") {
    val profileId = varchar("profile_id", 255)
    val secret = varchar("secret", 255)
    val confirmed = bool("confirmed")
    val createdAt = timestamp("created_at")
    /**
     * Nullable because it stays empty until the device is confirmed.
     */
    val confirmedAt = timestamp("confirmed_at").nullable()
}
