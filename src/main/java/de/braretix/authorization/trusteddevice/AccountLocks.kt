/*
 * Exposed table mapping with one UUID-keyed row per lock, holding a profile id string and the lock
 * end timestamp.
 */
package de.braretix.authorization.trusteddevice

import org.jetbrains.exposed.dao.id.UUIDTable
import org.jetbrains.exposed.sql.javatime.timestamp

object AccountLocks : UUIDTable("account_lock") {
    val profileId = varchar("profile_id", 255)
    val lockedUntil = timestamp("locked_until")
}
