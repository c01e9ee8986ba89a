// Stand-in for the maker's de.braretix.permission.client library, written from its callers in this project.
package de.braretix.permission.client.model

/**
 * A role, optionally on an item given by its typed id ("TENANT,<uuid>"); a subject is a role named
 * after a typed id such as "PROFILE,1".
 */
data class Role(val name: String, val item: String? = null) {
    companion object {
        const val MANAGE = "manage"

        fun manage(itemTypedId: String) = Role(MANAGE, itemTypedId)

        fun create(name: String) = Role(name)
    }
}
