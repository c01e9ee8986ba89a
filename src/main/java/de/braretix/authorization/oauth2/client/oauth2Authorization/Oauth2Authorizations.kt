/*
 * Maps stored OAuth2 authorizations to the Exposed table "oauth2_authorization". Each row ties a
 * registered client and a principal to one grant type. It also holds the state, the authorization
 * code and the access, ID and refresh tokens. Each token uses the same group of value, issue time,
 * expiry time and metadata columns, all nullable, so a row can exist before a given token is
 * issued.
 */
package de.braretix.authorization.oauth2.client.oauth2Authorization

import org.jetbrains.exposed.dao.id.UUIDTable
import org.jetbrains.exposed.sql.javatime.timestamp

object Oauth2Authorizations : UUIDTable("oauth2_authorization") {
  /**
   * This is a plain uuid with no reference declared, so this definition does not make the database
   * check that it matches a RegisteredClients id.
   */
  val registeredClientId = uuid("registered_client_id")
  val principalName = varchar("principal_name", length = 255)
  val principalProfileId = varchar("principal_profile_id", length = 255).nullable()
  val principalTenantId = uuid("principal_tenant_id").nullable()
  val authorizationGrantType = varchar("authorization_grant_type", length = 255)
  val authorizedScopes = varchar("authorized_scopes", length = 1024).nullable()
  /**
   * text has no length cap, unlike the varchar columns, so attributes of any size fit.
   */
  val attributes = text("authorization_attributes").nullable()
  val state = varchar("authorization_state", length = 1024).nullable()
  val authorizationCodeValue = varchar("authorization_code_value", length = 1024).nullable()
  val authorizationCodeIssuedAt = timestamp("authorization_code_issued_at").nullable()
  val authorizationCodeExpiresAt = timestamp("authorization_code_expires_at").nullable()
  val authorizationCodeMetadata = text("authorization_code_metadata").nullable()
  /**
   * Token values allow up to 4000 characters, while the authorization code and state allow 1024,
   * so a longer token string would not fit.
   */
  val accessTokenValue = varchar("access_token_value", length = 4000).nullable()
  val accessTokenIssuedAt = timestamp("access_token_issued_at").nullable()
  val accessTokenExpiresAt = timestamp("access_token_expires_at").nullable()
  val accessTokenMetadata = text("access_token_metadata").nullable()
  val accessTokenType = varchar("access_token_type", length = 255).nullable()
  val accessTokenScopes = varchar("access_token_scopes", length = 1024).nullable()
  val oidcTokenValue = varchar("oidc_id_token_value", length = 4000).nullable()
  val oidcTokenIssuedAt = timestamp("oidc_id_token_issued_at").nullable()
  val oidcTokenExpiresAt = timestamp("oidc_id_token_expires_at").nullable()
  val oidcTokenMetadata = text("oidc_id_token_metadata").nullable()
  val refreshTokenValue = varchar("refresh_token_value", length = 4000).nullable()
  val refreshTokenIssuedAt = timestamp("refresh_token_issued_at").nullable()
  val refreshTokenExpiresAt = timestamp("refresh_token_expires_at").nullable()
  val refreshTokenMetadata = text("refresh_token_metadata").nullable()
}
