/*
 * Locks a profile for a set time once its failed-login count passes a limit, and reports whether a
 * stored lock is still in force. The lock end time is written through the repository and later
 * compared with the current clock.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class AccountLockService(
    private val accountLockRepository: AccountLockRepository,
    @param:Value("\${just.security.failedLogin.maxAttempts:5}")
    val maxFailedAttempts: Int,
    @param:Value("\${just.security.failedLogin.lockoutMinutes:60}")
    val lockoutMinutes: Long
) {

    companion object {
        private val LOG = LoggerFactory.getLogger(AccountLockService::class.java)
    }

    fun lockAccountIfNecessary(failedLogin: AccountFailedLogin) {
        // The check is strictly greater than, so with the default limit of 5 the sixth counted
        // failure sets a lock ending 60 minutes from now.
        if (failedLogin.failCount > maxFailedAttempts) {
            val lockedUntil = Instant.now().plus(lockoutMinutes, ChronoUnit.MINUTES)
            accountLockRepository.insertOrUpdateAccountLock(failedLogin.profileId, lockedUntil)
            LOG.warn("{}'s account is locked for {} minutes.", failedLogin.profileId, lockoutMinutes)
        }
    }

    fun isAccountLocked(profileId: ProfileId): Boolean {
        val lock = accountLockRepository.findAccountLockByProfileId(profileId) ?: return false
        // An expired lock and a missing row both count as unlocked.
        return Instant.now().isBefore(lock.lockedUntil)
    }
}
