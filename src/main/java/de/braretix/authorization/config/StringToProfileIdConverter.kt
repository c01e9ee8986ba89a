/*
 * Converts request strings to ProfileId through ProfileId.fromString and is registered with MVC in
 * WebMvcConfig.
 */
package de.braretix.authorization.config

import de.braretix.authorization.id.ProfileId
import org.springframework.core.convert.converter.Converter

class StringToProfileIdConverter: Converter<String, ProfileId?> {

    override fun convert(from: String): ProfileId = ProfileId.fromString(from)
}
