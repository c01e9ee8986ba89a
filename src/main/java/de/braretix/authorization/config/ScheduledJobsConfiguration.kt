/*
 * Enables scheduling and registers a TokenCleanupScheduler only when
 * just.auth.scheduledJobs.enabled is "true". If the property is missing or has another value, this
 * class adds neither.
 */
package de.braretix.authorization.config

import de.braretix.authorization.oauth2.TokenCleanupScheduler
import de.braretix.authorization.oauth2.client.OauthTokenService
import de.braretix.authorization.token.RememberMeTokenRepository
import java.time.Duration
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.annotation.EnableScheduling

@EnableScheduling
@ConditionalOnProperty(value=["just.auth.scheduledJobs.enabled"], havingValue = "true", matchIfMissing = false)
@Configuration
class ScheduledJobsConfiguration {

    /**
     * The two Duration arguments have no placeholder defaults. With the jobs enabled, a missing
     * cleanup property makes creating this bean fail.
     */
    @Bean
    fun tokenCleanupScheduler(
        tokenService: OauthTokenService,
        @Value("\${just.auth.scheduledJobs.cleanupOauthTokensAfter}") oauthTokensExpiredSince: Duration,
        rememberMeTokenRepository: RememberMeTokenRepository,
        @Value("\${just.auth.scheduledJobs.cleanupRememberMeTokensAfter}") rememberMeTokensExpiredSince: Duration
    ) = TokenCleanupScheduler(tokenService, oauthTokensExpiredSince, rememberMeTokenRepository, rememberMeTokensExpiredSince)
}
