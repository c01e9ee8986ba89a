/*
 * Maps the per-tenant settings table, keyed by tenant id, for Exposed queries.
 */
package de.braretix.authorization.settings

import org.jetbrains.exposed.sql.Table

object Settings : Table("settings") {
  val tenantId = uuid("tenant_id")
  val mfaMandatory = bool("mfa_mandatory")
  override val primaryKey = PrimaryKey(tenantId)
}
