/*
 * Carries a token string, its granted scopes and its expiry, which Jackson writes through
 * InstantToEpochSecondSerializer.
 */
package de.braretix.authorization.token

import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.time.Instant

data class ApiToken(
  val token: String,
  @JsonSerialize(using = InstantToEpochSecondSerializer::class) val expiresAt: Instant,
  val scope: Set<Scope>,
)
