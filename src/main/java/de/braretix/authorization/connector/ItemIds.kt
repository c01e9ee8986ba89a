package de.braretix.authorization.connector

import de.braretix.authorization.id.ItemId

/**
 * The permission service keys its answers by the typed id of each item.
 */
fun toItemId(typedId: String): ItemId = ItemId.fromString(typedId)
