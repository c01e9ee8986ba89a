/*
 * Purges expired OAuth and remember-me tokens once a day, and each job passes its own grace
 * duration to the matching store. The durations are fixed at construction.
 */
package de.braretix.authorization.oauth2

import de.braretix.authorization.oauth2.client.OauthTokenService
import de.braretix.authorization.token.RememberMeTokenRepository
import org.springframework.scheduling.annotation.Scheduled
import java.time.Duration
import java.util.concurrent.TimeUnit

class TokenCleanupScheduler(
    private val oauthTokenService: OauthTokenService,
    private val oauthTokensExpiredSince: Duration,
    private val rememberMeTokenRepository: RememberMeTokenRepository,
    private val rememberMeTokenExpiredSince: Duration,
) {

    /**
     * fixedDelay counts from the end of the previous run, so a slow purge pushes the next one
     * later.
     */
    @Scheduled(fixedDelay = 1, timeUnit = TimeUnit.DAYS)
    fun deleteExpiredOauthTokens() = oauthTokenService.deleteExpiredTokens(oauthTokensExpiredSince)

    @Scheduled(fixedDelay = 1, timeUnit = TimeUnit.DAYS)
    fun deleteExpiredRememberMeTokens() =
        rememberMeTokenRepository.deleteExpiredTokens(rememberMeTokenExpiredSince)

}
