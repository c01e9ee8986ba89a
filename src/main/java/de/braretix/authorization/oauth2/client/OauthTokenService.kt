package de.braretix.authorization.oauth2.client

import de.braretix.authorization.id.ProfileId
import java.time.Duration
import java.util.UUID

/**
 * Counts and deletes the stored OAuth2 tokens.
 */
interface OauthTokenService {
    /**
     * Deletes the tokens of the given profile that were issued to the mobile clients.
     *
     * @return the number of deleted tokens
     */
    fun deleteMobileTokensForProfile(profileId: ProfileId): Int

    /**
     * Counts the tokens of the given profile that were issued to the mobile clients.
     */
    fun countMobileTokensForProfile(profileId: ProfileId): Int

    /**
     * Counts the tokens of the given profile issued to any of the given registered client ids.
     */
    fun countTokensForProfileAndClients(profileId: ProfileId, registeredClientIds: Set<UUID>): Int

    /**
     * Deletes the tokens that expired before now minus the given duration.
     *
     * @param expiredFor how long a token must already be expired before it is deleted
     */
    fun deleteExpiredTokens(expiredFor: Duration)

}
