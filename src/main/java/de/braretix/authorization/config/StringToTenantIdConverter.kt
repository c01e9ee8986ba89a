/*
 * Converts request strings to TenantId through TenantId.fromString and is registered with MVC in
 * WebMvcConfig.
 */
package de.braretix.authorization.config

import de.braretix.authorization.id.TenantId
import org.springframework.core.convert.converter.Converter

class StringToTenantIdConverter: Converter<String, TenantId?> {

    override fun convert(from: String) = TenantId.fromString(from)
}
