/*
 * Checks whether a user may manage items by asking the permission service through
 * PermissionRequestConnector.hasRoles whether the user's create role covers each item's manage
 * role. The batch method is the core: the single-item check wraps it, and requireMayManage turns a
 * false answer into an UnauthorizedException.
 */
package de.braretix.authorization.connector

import de.braretix.authorization.controller.UnauthorizedException
import de.braretix.authorization.id.ItemId
import de.braretix.authorization.id.ProfileId
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector
import org.springframework.stereotype.Service

@Service
class PermissionConnector(
    /* Rest connector for connection with permission */
    private val permissionRequestConnector: PermissionRequestConnector
) {

    fun mayManage(item: ItemId, userId: ProfileId): Boolean {
        // A one-item list yields a one-entry map; if the service returns no entry, first() throws
        // NoSuchElementException.
        return mayManage(listOf(item), userId).values.first()
    }

    /**
     * Refuses with UnauthorizedException (401) when the user may not manage the item.
     */
    @Throws(UnauthorizedException::class)
    fun requireMayManage(item: ItemId, userId: ProfileId) {
        if (!mayManage(item, userId)) {
            throw UnauthorizedException("User does not have sufficient permissions.")
        }
    }

    fun mayManage(items: Collection<ItemId>, userId: ProfileId): Map<ItemId, Boolean> {
        // Only AuthorizationResult.OK counts as permitted; every other result maps to false.
        return mayManageResults(items, userId).mapValues { it.value == AuthorizationResult.OK }
    }

    private fun mayManageResults(
        items: Collection<ItemId>,
        userId: ProfileId
    ): Map<ItemId, AuthorizationResult> {
        // toSet() drops duplicate ids so each manage role is asked once, and the response keys are
        // mapped back to ItemId through toItemId.
        return permissionRequestConnector
            .hasRoles(
                items.toSet().map { Role.manage(it.toTypedString()) },
                setOf(Role.create(userId.toTypedString()))
            )
            .mapKeys { toItemId(it.key) }
    }

}
