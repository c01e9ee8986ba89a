/*
 * Maps registered OAuth2 clients to the Exposed table "oauth2_registered_client". Each row is one
 * client, keyed by the UUID id column that UUIDTable adds, and holds its login settings beside its
 * token lifetimes and flags.
 */
package de.braretix.authorization.oauth2.client

import org.jetbrains.exposed.dao.id.UUIDTable
import org.jetbrains.exposed.sql.javatime.duration

object RegisteredClients : UUIDTable("oauth2_registered_client") {
  val clientId = varchar("client_id", length = 255)
  val clientName = varchar("client_name", length = 255)
  /**
   * Nullable, so a client row can be stored with no secret at all.
   */
  val clientSecret = varchar("client_secret", length = 255).nullable()
  /**
   * This holds one string of at most 1024 characters, so the text written for all methods together
   * must fit that length; the same limit applies to the grant type, scope and URI columns.
   */
  val authenticationMethods = varchar("client_authentication_methods", length = 1024)
  val authorizationGrantTypes = varchar("authorization_grant_types", length = 1024)
  val scopes = varchar("scopes", length = 1024)
  val redirectUris = varchar("redirect_uris", length = 1024).nullable()
  val postLogoutRedirectUris = varchar("post_logout_redirect_uris", length = 1024).nullable()
  val accessTokenTimeToLive = duration("access_token_time_to_live")
  val accessTokenFormat = varchar("access_token_format", length = 255)
  val deviceCodeTimeToLive = duration("device_code_time_to_live")
  val reuseRefreshTokens = bool("reuse_refresh_tokens")
  val refreshTokenTimeToLive = duration("refresh_token_time_to_live")
  val idTokenSignatureAlgorithm = varchar("id_token_signature_algorithm", length = 255)
  val x509CertificateBoundAccessTokens = bool("x509_certificate_bound_access_tokens")
  val authorizationCodeTimeToLive = duration("authorization_code_time_to_live")
  val requireAuthorizationConsent = bool("require_authorization_consent")
  val requireProofKey = bool("require_proof_key")
  /**
   * This is a plain nullable uuid with no reference declared, so a client can have no tenant, and
   * this definition does not make the database check the value.
   */
  val tenantId = uuid("tenant_id").nullable()
}
