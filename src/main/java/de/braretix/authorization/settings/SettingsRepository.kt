/*
 * Stores, reads and removes one settings row per tenant through Exposed DSL statements, converting
 * between TenantSettings and table rows. The class-level Transactional annotation runs each public
 * call in a Spring transaction.
 */
package de.braretix.authorization.settings

import de.braretix.authorization.id.TenantId
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.upsert
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Transactional
open class SettingsRepository {

  open fun insert(tenantSettings: TenantSettings) {
    Settings
        .insert {
          it[tenantId] = tenantSettings.tenantId.value
          it[mfaMandatory] = tenantSettings.mfaMandatory
        }
  }

  /**
   * Unlike insert, which fails on the primary key when the tenant already has a row, this replaces
   * that row.
   */
  open fun upsert(tenantSettings: TenantSettings) {
    Settings
        .upsert {
          it[tenantId] = tenantSettings.tenantId.value
          it[mfaMandatory] = tenantSettings.mfaMandatory
        }
  }

  /**
   * Returns null when the tenant has no row; the primary key allows at most one match.
   */
  open fun find(id: TenantId): TenantSettings? {
    return Settings
        .selectAll()
        .where {
          Settings.tenantId.eq(id.value)
        }.singleOrNull()
        ?.let {
          TenantSettings(
              TenantId.fromValue(it[Settings.tenantId]),
              it[Settings.mfaMandatory]
          )
        }
  }

  open fun delete(id: TenantId) {
    Settings.deleteWhere { Settings.tenantId.eq(id.value) }
  }
}
