/*
 * Lists the token scopes, each tied to the string value used for it outside the code, and converts
 * between the two forms.
 */
package de.braretix.authorization.token

/**
 * Available token scopes.
 */
enum class Scope(val value: String) {
    SCIM("SCIM"),
    PEOPLE_READ("user:people.read"),
    PEOPLE_WRITE("user:people.write"),
    NEWS_READ("user:news.read"),
    NEWS_WRITE("user:news.write"),
    WIKI_READ("user:wiki.read"),
    WIKI_WRITE("user:wiki.write");

    companion object {
        /**
         * Exact, case-sensitive match against each value; unknown strings throw instead of
         * returning null.
         */
        fun getEnumFromValue(value: String): Scope = entries.firstOrNull { it.value == value }
            ?: throw IllegalArgumentException("Unknown value $value")

        /**
         * Must list the same six scopes as getAllPublicApiScopes; SCIM is left out of both.
         */
        fun getAllPublicApiValues() = setOf(
            PEOPLE_READ.value,
            PEOPLE_WRITE.value,
            NEWS_READ.value,
            NEWS_WRITE.value,
            WIKI_READ.value,
            WIKI_WRITE.value
        )

        fun getAllPublicApiScopes() = setOf(
            PEOPLE_READ,
            PEOPLE_WRITE,
            NEWS_READ,
            NEWS_WRITE,
            WIKI_READ,
            WIKI_WRITE
        )
    }
}
