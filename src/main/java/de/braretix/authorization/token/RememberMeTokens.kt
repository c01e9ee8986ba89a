/*
 * Exposed table mapping for remember_me_token, keyed by series so each series has one row. Every
 * text column is limited to 255 characters.
 */
package de.braretix.authorization.token

import java.time.Instant

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.timestamp

object RememberMeTokens : Table("remember_me_token") {
    val series: Column<String> = varchar("series", 255)
    val username: Column<String> = varchar("username", 255)
    /**
     * The property tokenValue maps to the column named token.
     */
    val tokenValue: Column<String> = varchar("token", 255)
    val lastUsed: Column<Instant> = timestamp("last_used")

    override val primaryKey = PrimaryKey(series)
}
