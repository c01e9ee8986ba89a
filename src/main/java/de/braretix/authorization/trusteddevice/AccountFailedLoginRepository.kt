/*
 * Stores a per-profile counter of failed logins together with the instant at which counting began.
 * Reads lock the row, and writes upsert on profile_id, so each profile has a single counter row.
 * Results are mapped back to AccountFailedLogin.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import org.jetbrains.exposed.dao.id.UUIDTable
import org.jetbrains.exposed.sql.javatime.timestamp
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.upsertReturning
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Transactional
open class AccountFailedLoginRepository {

    /**
     * Returns null when no failure row exists for the profile; more than one matching row makes
     * singleOrNull throw. The row stays locked until the caller's transaction ends.
     */
    open fun getByProfileId(id: ProfileId): AccountFailedLogin? {
        return AccountFailedLogins.selectAll()
            .where { AccountFailedLogins.profileId eq id.toString() }
            .forUpdate()
            .singleOrNull()
            ?.let {
                // Turns the stored profile_id text back into a ProfileId. This requires the same
                // format that upsertAndReturn writes.
                AccountFailedLogin(
                    profileId = ProfileId.fromString(it[AccountFailedLogins.profileId]),
                    failCount = it[AccountFailedLogins.failedCount],
                    countedSince = it[AccountFailedLogins.countedSince],
                )
            }
    }

    open fun upsertAndReturn(failedLoginCount: AccountFailedLogin): AccountFailedLogin {
        // profile_id is the conflict key, so an existing counter is overwritten in place,
        // including its countedSince, rather than duplicated.
        return AccountFailedLogins.upsertReturning(AccountFailedLogins.profileId) {
            it[profileId] = failedLoginCount.profileId.toString()
            it[failedCount] = failedLoginCount.failCount
            it[countedSince] = failedLoginCount.countedSince
        }.single().let {
            AccountFailedLogin(
                profileId = ProfileId.fromString(it[AccountFailedLogins.profileId]),
                failCount = it[AccountFailedLogins.failedCount],
                countedSince = it[AccountFailedLogins.countedSince],
            )
        }
    }

    /**
     * The id column is not set by the repository; UUIDTable fills it with a generated UUID on
     * insert.
     */
    object AccountFailedLogins : UUIDTable("account_failed_login") {
        /**
         * Text form of the ProfileId; the only column used for lookups and upsert conflicts.
         */
        val profileId = varchar("profile_id", 255)
        val failedCount = integer("failed_count")
        /**
         * Start of the current observation window, not the time of the latest failure.
         */
        val countedSince = timestamp("counted_since")
    }
}
