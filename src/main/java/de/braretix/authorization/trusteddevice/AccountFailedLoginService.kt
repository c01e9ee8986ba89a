/*
 * Counts failed logins per profile inside a sliding observation window whose length comes from
 * configuration. countFailedLoginAttempt first reads the locked counter row. Depending on its age,
 * it either increments the counter or restarts it at one. Every path writes through
 * upsertAndReturn and returns the stored row.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Instant
import java.time.temporal.ChronoUnit

@Service
class AccountFailedLoginService(
    @Value("\${just.security.failedLogin.observationMinutes:10}")
    val observationDurationMinutes: Int,
    private val accountFailedLoginRepository: AccountFailedLoginRepository,
) {

    /**
     * Read and write happen in one transaction that locks the profile's row, so concurrent failures
     * are counted one after the other.
     */
    @Transactional
    fun countFailedLoginAttempt(profileId: ProfileId): AccountFailedLogin {
        val existingFailedLogin = accountFailedLoginRepository.getByProfileId(profileId)
        return if (existingFailedLogin == null) {
            // The first failure for a profile opens a new window.
            createNewAttemptCount(profileId)
        } else {
            updateExistingAttemptCount(existingFailedLogin)
        }
    }

    /**
     * The whole decision is made against countedSince. An expired window is replaced by a fresh
     * one starting now, and the old count is discarded.
     */
    private fun updateExistingAttemptCount(existingAttemptCount: AccountFailedLogin): AccountFailedLogin {
        return if (hasPreviousObservationPeriodEnded(existingAttemptCount.countedSince)) {
            createNewAttemptCount(existingAttemptCount.profileId)
        } else {
            updateAttemptCount(existingAttemptCount)
        }
    }

    /**
     * Keeps the original window start, so repeated failures do not extend the window.
     */
    private fun updateAttemptCount(existingAttemptCount: AccountFailedLogin): AccountFailedLogin =
        accountFailedLoginRepository.upsertAndReturn(
            AccountFailedLogin(
                profileId = existingAttemptCount.profileId,
                failCount = existingAttemptCount.failCount + 1,
                countedSince = existingAttemptCount.countedSince,
            )
        )

    /**
     * Used for both a first failure and a reset. The upsert overwrites any existing row for the
     * profile.
     */
    private fun createNewAttemptCount(profileId: ProfileId): AccountFailedLogin {
        val currentTime = Instant.now()
        return accountFailedLoginRepository.upsertAndReturn(
            AccountFailedLogin(
                profileId = profileId,
                failCount = 1,
                countedSince = currentTime
            )
        )
    }

    private fun hasPreviousObservationPeriodEnded(observationStart: Instant): Boolean {
        // until counts only whole minutes and the comparison is strict. With 10 minutes
        // configured, a window started 10 min 59 s ago gives 10 > 10, which is false, so the count
        // continues. At 11 minutes it gives true and the counter resets.
        return observationStart.until(Instant.now(), ChronoUnit.MINUTES) > observationDurationMinutes
    }
}
