/*
 * Checks how typed ids parse from strings: spaces around the text are tolerated, the value must
 * have the right form, and the type prefix must match the class asked.
 */
package de.braretix.authorization

import de.braretix.authorization.id.IdParseException
import de.braretix.authorization.id.ItemId
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class IdTest {

    @Test
    fun `typed ids parse only their own type with a valid value`() {
        assertEquals(ProfileId.fromValue(42), ProfileId.fromString(" PROFILE,42 "))
        // An ItemId parsed from a tenant string equals the TenantId parsed from the same string.
        assertEquals(TenantId.fromString(IntegrationTest.TENANT), ItemId.fromString(IntegrationTest.TENANT))
        for (text in listOf("PROFILE,abc", "PROFILE,", "TENANT,42")) {
            assertThrows<IdParseException> { ProfileId.fromString(text) }
        }
        for (text in listOf("TENANT,42", "TENANT,1-2-3-4-5", "PROFILE,1")) {
            assertThrows<IdParseException> { TenantId.fromString(text) }
        }
    }
}
