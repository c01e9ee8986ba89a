/*
 * Identity of the calling user: a profile id plus an optional tenant.
 */
package de.braretix.authorization.config

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId

data class JustAuthorizationContext(val profileId: ProfileId, val tenantId: TenantId?)
