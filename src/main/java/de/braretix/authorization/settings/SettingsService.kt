/*
 * A thin service over SettingsRepository: upsert, find and delete pass straight through. Only the
 * insert-if-missing path adds a check.
 */
package de.braretix.authorization.settings

import de.braretix.authorization.id.TenantId
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class SettingsService(private val settingsRepository: SettingsRepository) {

    fun upsert(tenantSettings: TenantSettings) = settingsRepository.upsert(tenantSettings)

    fun find(tenantId: TenantId): TenantSettings? = settingsRepository.find(tenantId)

    fun delete(tenantId: TenantId) = settingsRepository.delete(tenantId)

    /**
     * A tenant that already has settings keeps them; a new one gets the defaults.
     */
    @Transactional
    fun insertIfTenantDoesNotExist(tenantId: TenantId) {
        // The find and the insert run in the one transaction opened by @Transactional, which takes
        // effect when the call goes through the Spring proxy.
        if (settingsRepository.find(tenantId) == null) {
            settingsRepository.insert(TenantSettings(tenantId))
        }
    }
}
