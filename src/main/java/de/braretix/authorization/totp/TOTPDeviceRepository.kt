/*
 * Persists the TOTP device belonging to a profile in the TOTPDevices table and maps rows back to
 * TOTPDevice. Profile ids are stored as text and parsed again with ProfileId.fromString, so both
 * directions must use the same string form. Every method runs inside the class-level Spring
 * transaction.
 */
package de.braretix.authorization.totp

import de.braretix.authorization.id.ProfileId
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.statements.UpdateStatement
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.jetbrains.exposed.sql.upsert
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.time.Instant
import java.util.UUID

@Repository
@Transactional
open class TOTPDeviceRepository {

    /**
     * Keyed by the table's primary key, the device id, so saving the same device again overwrites
     * it. confirmedAt is not written here; only setTOTPDeviceConfirmed sets it.
     */
    open fun upsertDevice(device: TOTPDevice) {
        TOTPDevices.upsert {
            it[id] = device.id
            it[profileId] = device.profileId.toString()
            it[secret] = device.encryptedSecret
            it[confirmed] = device.confirmed
            it[createdAt] = device.createdAt
        }
    }

    open fun setTOTPDeviceConfirmed(deviceId: UUID) {
        // The null argument is the row limit. An unknown deviceId matches nothing and silently
        // updates zero rows.
        val update = UpdateStatement(TOTPDevices, null, TOTPDevices.id.eq(deviceId))
        update.apply {
            set(TOTPDevices.confirmed, true)
            set(TOTPDevices.confirmedAt, Instant.now())
        }
        // TransactionManager.current() needs an open transaction, which the class-level
        // @Transactional provides.
        update.execute(TransactionManager.current())
    }

    /**
     * Returns null when no device row exists for the profile.
     */
    open fun findTOTPDeviceByProfileId(id: ProfileId): TOTPDevice? =
        TOTPDevices
            .selectAll()
            .where { TOTPDevices.profileId eq "$id" }
            .singleOrNull()
            ?.let { row ->
                TOTPDevice(
                    id = row[TOTPDevices.id].value,
                    profileId = ProfileId.fromString(row[TOTPDevices.profileId]),
                    encryptedSecret = row[TOTPDevices.secret],
                    confirmed = row[TOTPDevices.confirmed],
                    createdAt = row[TOTPDevices.createdAt],
                    confirmedAt = row[TOTPDevices.confirmedAt],
                )
            }

    /**
     * Removes every device row stored under the profile's id.
     */
    open fun deleteTOTPDeviceByProfileId(id: ProfileId) {
        TOTPDevices.deleteWhere { profileId eq "$id" }
    }
}
