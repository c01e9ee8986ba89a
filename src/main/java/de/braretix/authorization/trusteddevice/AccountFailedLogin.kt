package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import java.time.Instant

/**
 * Failed logins of a profile counted since the start of the observation window.
 */
data class AccountFailedLogin(val profileId: ProfileId, val failCount: Int, val countedSince: Instant)

/**
 * The lock of a profile, which ends at lockedUntil.
 */
data class AccountLock(val profileId: ProfileId, val lockedUntil: Instant)
