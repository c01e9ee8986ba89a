/*
 * Stores Spring Security's persistent remember-me tokens in the remember_me_token table through
 * Exposed, with one row per series. The four overridden methods implement the
 * PersistentTokenRepository interface that Spring's remember-me handling calls, and
 * deleteExpiredTokens is an extra cleanup operation. The class-level @Transactional runs each
 * public method in a Spring-managed transaction.
 */
package de.braretix.authorization.token

import java.time.Duration
import java.time.Instant
import java.util.Date

import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.less
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Transactional
@Repository
class RememberMeTokenRepository : PersistentTokenRepository {

    override fun createNewToken(token: PersistentRememberMeToken) {
        RememberMeTokens.insert {
            it[series] = token.series
            it[username] = token.username
            it[tokenValue] = token.tokenValue
            // Converts the legacy Date to an Instant because the lastUsed column is a timestamp of
            // Instant.
            it[lastUsed] = token.date.toInstant()
        }
    }

    override fun updateToken(series: String, tokenValue: String, lastUsed: Date) {
        // Series is the primary key, so this changes at most one row; an unknown series changes
        // nothing and raises no error.
        RememberMeTokens.update({ RememberMeTokens.series eq series }) {
            it[RememberMeTokens.tokenValue] = tokenValue
            it[RememberMeTokens.lastUsed] = lastUsed.toInstant()
        }
    }

    override fun getTokenForSeries(seriesId: String): PersistentRememberMeToken? {
        // Returns null when no row matches; the primary key rules out more than one match.
        val row = RememberMeTokens.selectAll().where { RememberMeTokens.series eq seriesId }.singleOrNull() ?: return null

        return PersistentRememberMeToken(
            row[RememberMeTokens.username],
            row[RememberMeTokens.series],
            row[RememberMeTokens.tokenValue],
            Date.from(row[RememberMeTokens.lastUsed])
        )
    }

    /**
     * Removes every series of the user, on all devices, at once.
     */
    override fun removeUserTokens(username: String) {
        RememberMeTokens.deleteWhere { RememberMeTokens.username eq username }
    }

    fun deleteExpiredTokens(expiredFor: Duration) {
        // With expiredFor of 14 days, tokens last used more than 14 days before now are deleted;
        // the strict less keeps a token exactly at the cutoff.
        val maxExpiryTime = Instant.now().minus(expiredFor)

        RememberMeTokens.deleteWhere { RememberMeTokens.lastUsed.less(maxExpiryTime) }
    }
}
