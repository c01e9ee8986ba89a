package de.braretix.authorization.id

/**
 * The text is not a typed id of the expected type, e.g. "PROFILE,abc" for a ProfileId.
 */
class IdParseException(string: String, type: ItemId.Type) :
    IllegalArgumentException("'$string' is not a valid id of type $type")
