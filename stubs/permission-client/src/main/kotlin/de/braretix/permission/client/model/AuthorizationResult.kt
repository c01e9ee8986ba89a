// Stand-in for the maker's de.braretix.permission.client library, written from its callers in this project.
package de.braretix.permission.client.model

enum class AuthorizationResult {
    OK,
    FORBIDDEN,
}
