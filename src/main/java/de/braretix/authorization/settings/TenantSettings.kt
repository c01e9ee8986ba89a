/*
 * Holds a tenant's settings, where MFA enforcement defaults to a mutable companion value.
 */
package de.braretix.authorization.settings

import de.braretix.authorization.id.TenantId

data class TenantSettings(val tenantId: TenantId, val mfaMandatory: Boolean = MFA_MANDATORY_DEFAULT) {
  companion object {
    var MFA_MANDATORY_DEFAULT: Boolean = false
  }
}
