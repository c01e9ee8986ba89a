/*
 * Checks, through the autowired client repository and the inherited mockMvc, that the four
 * built-in clients exist, that a saved client keeps a custom device-code lifetime, and that the
 * login page carries a csrf token.
 */
package de.braretix.authorization

import java.time.Duration
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings
import org.springframework.test.web.servlet.get

class StartTest : IntegrationTest() {

    @Autowired
    lateinit var registeredClientRepository: RegisteredClientRepository

    @Test
    fun `the built-in clients are stored and the login page renders with the csrf token`() {
        for (clientId in listOf("just-login", "just-login-mobile", "gateway", "swagger")) {
            // The client id is passed as the failure message, so a failing run names the missing
            // client.
            assertNotNull(registeredClientRepository.findByClientId(clientId), clientId)
        }
        // A fresh random id and a new client id make the save add a client beside swagger rather
        // than replace it.
        val client = RegisteredClient.from(registeredClientRepository.findByClientId("swagger")!!)
            .id(UUID.randomUUID().toString()).clientId("device-code-client")
            .tokenSettings(TokenSettings.builder().deviceCodeTimeToLive(Duration.ofMinutes(42)).build()).build()
        registeredClientRepository.save(client)
        assertEquals(Duration.ofMinutes(42), registeredClientRepository.findById(client.id)!!.tokenSettings.deviceCodeTimeToLive)

        val page = mockMvc.get("/login").andReturn().response
        assertEquals(200, page.status)
        // The tag must match exactly, including attribute order and the self-closing form, and the
        // token value must be non-empty.
        assert(Regex("""<meta name="csrf-token" content="[^"]+" id="csrf"/>""").containsMatchIn(page.contentAsString))
    }
}
