/*
 * Exposes internal JSON endpoints for per-tenant settings, taking the tenant id from the path and
 * handing everything to SettingsService. Writes go through upsert, so one POST both creates and
 * overwrites a tenant's settings, while reads go through find. No state is held here.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.settings.SettingsService
import de.braretix.authorization.settings.TenantSettings
import javax.annotation.ParametersAreNonnullByDefault
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/internal/settings"], produces = [MediaType.APPLICATION_JSON_VALUE])
@ParametersAreNonnullByDefault
class InternalSettingsController(private val settingsService: SettingsService) {

    @PostMapping("/{tenantId}/mfaMandatory/{mfaMandatory}")
    fun setMFAMandatory(
        @PathVariable tenantId: TenantId,
        @PathVariable mfaMandatory: Boolean
    ) {
        // The settings object is built from only the tenant and the flag.
        settingsService.upsert(TenantSettings(tenantId, mfaMandatory))
    }

    @GetMapping("/{tenantId}")
    fun getTenantSettingsData(
        @PathVariable tenantId: TenantId
    ): TenantSettings? {
        // A null from the service is passed through as the response.
        return settingsService.find(tenantId)
    }
}
