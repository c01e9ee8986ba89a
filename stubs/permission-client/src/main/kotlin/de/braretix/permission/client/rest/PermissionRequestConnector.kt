// Stand-in for the maker's de.braretix.permission.client library, written from its callers in this project.
// Instead of asking the permission service, it answers from a grant list in the settings.
package de.braretix.permission.client.rest

import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role

/**
 * Each grant reads "<subject> <role> <item>", for example "PROFILE,1 manage TENANT,<uuid>".
 */
class PermissionRequestConnector(grants: List<String>) {

    private val grants: Set<Triple<String, String, String>> = grants
        .map { it.trim().split(Regex("\\s+")) }
        .filter { it.size == 3 }
        .map { Triple(it[0], it[1], it[2]) }
        .toSet()

    /**
     * Answers for each requested role, keyed by its item: OK when one of the subjects holds it.
     */
    fun hasRoles(roles: Collection<Role>, subjects: Collection<Role>): Map<String, AuthorizationResult> =
        roles.filter { it.item != null }.associate { role ->
            val granted = subjects.any { Triple(it.name, role.name, role.item!!) in grants }
            role.item!! to if (granted) AuthorizationResult.OK else AuthorizationResult.FORBIDDEN
        }
}
