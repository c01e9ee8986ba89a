/*
 * Reads and writes the lock expiry of a profile, with at most one lock row per profile through an
 * upsert on profile_id. Neither method compares lockedUntil with the current time, so callers
 * decide whether a stored lock is still in force.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.upsert
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.time.Instant

@Repository
@Transactional
open class AccountLockRepository {

    /**
     * Returns null when the profile has never been locked.
     */
    open fun findAccountLockByProfileId(id: ProfileId): AccountLock? =
        AccountLocks
            .selectAll()
            .where { AccountLocks.profileId eq "$id" }
            .singleOrNull()
            ?.let { row ->
                AccountLock(
                    profileId = ProfileId.fromString(row[AccountLocks.profileId]),
                    lockedUntil = row[AccountLocks.lockedUntil],
                )
            }

    /**
     * Overwrites any earlier lockedUntil for the profile, even when the new instant is earlier.
     */
    open fun insertOrUpdateAccountLock(id: ProfileId, lockedUntil: Instant) {
        AccountLocks.upsert(AccountLocks.profileId) {
            it[profileId] = "$id"
            it[AccountLocks.lockedUntil] = lockedUntil
        }
    }
}
