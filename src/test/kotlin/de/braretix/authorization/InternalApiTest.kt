/*
 * Drives the /internal endpoints with bearer JWTs and checks who may do what: tenant settings,
 * mobile token counts and deletion, TOTP devices, API tokens and Public API clients. alice's JWT
 * comes from a form login, while JWTService makes dave's directly. Under the grants in
 * IntegrationTest, alice may manage TENANT and PROFILE,6, dave only DAVE_TENANT, and bob holds no
 * grant. Several tests also go through the OAuth2 helpers of the base class to show how an
 * internal call affects issued tokens and clients.
 */
package de.braretix.authorization

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.token.JWTService
import jakarta.servlet.ServletException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic
import org.springframework.test.web.servlet.MockHttpServletRequestDsl
import org.springframework.test.web.servlet.MvcResult
import org.springframework.test.web.servlet.delete
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post
import org.springframework.test.web.servlet.put

class InternalApiTest : IntegrationTest() {

    @Autowired
    lateinit var jwtService: JWTService

    /**
     * The login is lazy, so it runs only in tests that use alice, and once per such test since
     * JUnit makes a new instance per test method.
     */
    private val alice by lazy { jwt("alice") }

    // dave manages only his own tenant; his JWT is made directly, since another test locks his login
    private val dave by lazy {
        // PROFILE,4 with DAVE_TENANT matches the grant that lets him manage that tenant and
        // nothing else; !! fails the test if createJwt gives null.
        jwtService.createJwt(JustAuthorizationContext(ProfileId.fromString("PROFILE,4"), TenantId.fromString(DAVE_TENANT)))!!
    }

    /**
     * Sends the JWT in the standard Bearer form of the Authorization header.
     */
    private fun MockHttpServletRequestDsl.bearer(jwt: String) = header("Authorization", "Bearer $jwt")

    @Test
    fun `a tenant's mfaMandatory flag is stored, overwritten and read`() {
        val tenant = TenantId.random()
        // A random tenant has no settings yet, so the body is empty rather than filled with
        // defaults.
        mockMvc.get("/internal/settings/$tenant") { bearer(alice) }.andExpect { content { string("") } }
        mockMvc.post("/internal/settings/$tenant/mfaMandatory/true") { bearer(alice) }.andExpect { status { isOk() } }
        val settings = json(mockMvc.get("/internal/settings/$tenant") { bearer(alice) }.andReturn())
        // The tenant comes back in its typed string form, with the TENANT prefix.
        assertEquals(tenant.toTypedString(), settings["tenantId"].asText())
        assertTrue(settings["mfaMandatory"].asBoolean())
        // The second post overwrites the stored value, so the read below sees false.
        mockMvc.post("/internal/settings/$tenant/mfaMandatory/false") { bearer(alice) }
        assertFalse(json(mockMvc.get("/internal/settings/$tenant") { bearer(alice) }.andReturn())["mfaMandatory"].asBoolean())
    }

    @Test
    fun `a profile's mobile tokens are counted and deleted, other clients' tokens stay`() {
        // carol gets one token through the mobile PKCE flow and one just-login token, so exactly
        // one of her tokens belongs to the mobile client.
        val mobileCode = queryParam(authorize("carol", *MOBILE_AUTHORIZE), "code")!!
        // The public mobile client sends no secret, and CODE_VERIFIER must hash to the challenge
        // in MOBILE_AUTHORIZE.
        token(null, "grant_type" to "authorization_code", "client_id" to "just-login-mobile",
            "code" to mobileCode, "code_verifier" to CODE_VERIFIER, "redirect_uri" to MOBILE_REDIRECT)
        val justLoginCode = queryParam(authorize("carol", *JUST_LOGIN_AUTHORIZE), "code")!!
        val justLoginToken = json(token(httpBasic("just-login", "login-secret"),
            "grant_type" to "authorization_code", "code" to justLoginCode, "redirect_uri" to JUST_LOGIN_REDIRECT))["access_token"].asText()

        // These calls carry no bearer token, and PROFILE,3 is taken to be carol. The count is 1,
        // the delete reports 1 removed, and the count then drops to 0.
        mockMvc.get("/internal/token/mobile/PROFILE,3/count").andExpect { content { string("1") } }
        mockMvc.delete("/internal/token/mobile/PROFILE,3").andExpect { content { string("1") } }
        mockMvc.get("/internal/token/mobile/PROFILE,3/count").andExpect { content { string("0") } }
        // The just-login token survives the delete, so only tokens of the mobile client are
        // removed.
        assertTrue(introspect(justLoginToken)["active"].asBoolean())
    }

    @Test
    fun `a TOTP device is set up and confirmed by its owner, and read or deleted by a manager of the tenant`() {
        val frank = jwt("frank")
        // The first setup call returns a new secret in clear, from which totpCode computes valid
        // codes.
        val secret = json(mockMvc.get("/internal/totp/setup") { bearer(frank) }.andReturn())["decryptedSecret"].asText()
        // A wrong code leaves the device unconfirmed and answers false.
        mockMvc.put("/internal/totp/setup/000000") { bearer(frank) }.andExpect { content { string("false") } }
        mockMvc.put("/internal/totp/setup/${totpCode(secret)}") { bearer(frank) }.andExpect { content { string("true") } }
        // Once a device is confirmed, a further setup read returns nothing.
        mockMvc.get("/internal/totp/setup") { bearer(frank) }.andExpect { content { string("") } }

        // frank, PROFILE,6 here, reads his own device list, and alice reads it through her grant
        // on PROFILE,6.
        assertEquals(1, json(mockMvc.get("/internal/totp/PROFILE,6") { bearer(frank) }.andReturn()).size())
        assertEquals(1, json(mockMvc.get("/internal/totp/PROFILE,6") { bearer(alice) }.andReturn()).size())
        // bob has no grant and dave's covers only his own tenant, so both are refused. frank may
        // read his own device but not delete it.
        mockMvc.get("/internal/totp/PROFILE,6") { bearer(jwt("bob")) }.andExpect { status { isUnauthorized() } }
        mockMvc.delete("/internal/totp/PROFILE,6") { bearer(frank) }.andExpect { status { isUnauthorized() } }
        mockMvc.get("/internal/totp/PROFILE,6") { bearer(dave) }.andExpect { status { isUnauthorized() } }
        mockMvc.delete("/internal/totp/PROFILE,6") { bearer(dave) }.andExpect { status { isUnauthorized() } }
        // Only alice's delete succeeds, and afterwards the list is empty.
        mockMvc.delete("/internal/totp/PROFILE,6") { bearer(alice) }.andExpect { status { isOk() } }
        assertEquals(0, json(mockMvc.get("/internal/totp/PROFILE,6") { bearer(frank) }.andReturn()).size())
    }

    @Test
    fun `an API token of the tenant is read, replaced and deleted`() {
        val scopes = "/internal/apitoken?scope=PEOPLE_READ&scope=NEWS_READ"
        // Posting the scope list returns a new token in the token field, and introspection shows
        // it carries alice's tenant.
        val first = json(mockMvc.post(scopes) { bearer(alice) }.andReturn())["token"].asText()
        val claims = introspect(first)
        assertTrue(claims["active"].asBoolean())
        assertEquals(TENANT, claims["tenantId"].asText())
        // A read with the same scopes returns the stored token rather than a new one.
        assertEquals(first, json(mockMvc.get(scopes) { bearer(alice) }.andReturn())["token"].asText())

        // A second post replaces the token: the first stops being active while the second is
        // active.
        val second = json(mockMvc.post(scopes) { bearer(alice) }.andReturn())["token"].asText()
        assertFalse(introspect(first)["active"].asBoolean())
        assertTrue(introspect(second)["active"].asBoolean())

        // After the delete the read is empty and the last token is inactive too.
        mockMvc.delete(scopes) { bearer(alice) }.andExpect { status { isOk() } }
        mockMvc.get(scopes) { bearer(alice) }.andExpect { content { string("") } }
        assertFalse(introspect(second)["active"].asBoolean())
    }

    @Test
    fun `Public API clients are created with a working secret, listed, updated, given a new secret and deleted`() {
        fun clientIds() = json(mockMvc.get("/internal/publicapi/clients") { bearer(alice) }.andReturn()).map { it["clientId"].asText() }
        val before = clientIds()
        // The SCIM scope is refused with an IllegalArgumentException, which MockMvc rethrows
        // wrapped in a ServletException because the request left it unhandled. The client list
        // stays unchanged.
        val refused = assertThrows<ServletException> {
            createClient("""{"clientName": "SCIM", "authorizationGrantTypes": ["CLIENT_CREDENTIALS"], "scopes": ["SCIM"]}""")
        }
        assertTrue(refused.cause is IllegalArgumentException)
        assertEquals(before, clientIds())

        // The name comes back trimmed, and the returned secret works for the client credentials
        // grant.
        val created = json(createClient("""{"clientName": " Reports ", "authorizationGrantTypes": ["CLIENT_CREDENTIALS"], "scopes": ["NEWS_READ"]}"""))
        val clientId = created["clientId"].asText()
        assertEquals("Reports", created["clientName"].asText())
        assertEquals(200, clientCredentials(clientId, created["clientSecret"].asText()).response.status)
        assertTrue(clientId in clientIds())

        // A put replaces the name and scopes, and redirectUris may be null.
        val updated = json(mockMvc.put("/internal/publicapi/clients/$clientId") {
            bearer(alice)
            contentType = MediaType.APPLICATION_JSON
            content = """{"clientName": "Reports 2", "redirectUris": null, "authorizationGrantTypes": ["CLIENT_CREDENTIALS"], "scopes": ["NEWS_READ", "WIKI_READ"]}"""
        }.andReturn())
        assertEquals("Reports 2", updated["clientName"].asText())
        assertEquals(setOf("NEWS_READ", "WIKI_READ"), updated["scopes"].map { it.asText() }.toSet())

        // A new secret takes effect at once: the old one now gets 401 and the new one 200.
        val newSecret = json(mockMvc.post("/internal/publicapi/clients/$clientId/secret") { bearer(alice) }.andReturn())["clientSecret"].asText()
        assertEquals(401, clientCredentials(clientId, created["clientSecret"].asText()).response.status)
        assertEquals(200, clientCredentials(clientId, newSecret).response.status)

        // Deleting leaves the list as it was before the test.
        mockMvc.delete("/internal/publicapi/clients/$clientId") { bearer(alice) }.andExpect { status { isOk() } }
        assertEquals(before, clientIds())
    }

    @Test
    fun `API tokens and Public API clients refuse a caller who may not manage their tenant`() {
        val bob = jwt("bob")
        val scopes = "/internal/apitoken?scope=PEOPLE_READ"
        // bob holds no grant, so every API token call is refused, and alice's read shows his post
        // created nothing.
        mockMvc.post(scopes) { bearer(bob) }.andExpect { status { isUnauthorized() } }
        mockMvc.get(scopes) { bearer(bob) }.andExpect { status { isUnauthorized() } }
        mockMvc.delete(scopes) { bearer(bob) }.andExpect { status { isUnauthorized() } }
        mockMvc.get(scopes) { bearer(alice) }.andExpect { content { string("") } }

        val body = """{"clientName": "Own", "redirectUris": [], "authorizationGrantTypes": ["CLIENT_CREDENTIALS"], "scopes": ["NEWS_READ"]}"""
        // alice creates a client that bob and dave then try to change.
        val clientId = json(createClient(body))["clientId"].asText()
        val clients = json(mockMvc.get("/internal/publicapi/clients") { bearer(alice) }.andReturn())
        assertEquals(401, createClient(body, bob).response.status)
        mockMvc.get("/internal/publicapi/clients") { bearer(bob) }.andExpect { status { isUnauthorized() } }
        // dave manages another tenant, so managing some tenant is not enough. Both are refused on
        // update, new secret and delete.
        for (caller in listOf(bob, dave)) {
            mockMvc.put("/internal/publicapi/clients/$clientId") {
                bearer(caller)
                contentType = MediaType.APPLICATION_JSON
                content = body
            }.andExpect { status { isUnauthorized() } }
            mockMvc.post("/internal/publicapi/clients/$clientId/secret") { bearer(caller) }.andExpect { status { isUnauthorized() } }
            mockMvc.delete("/internal/publicapi/clients/$clientId") { bearer(caller) }.andExpect { status { isUnauthorized() } }
        }
        // The JSON list is compared whole, so any change the refused calls made to a listed field
        // would show here.
        assertEquals(clients, json(mockMvc.get("/internal/publicapi/clients") { bearer(alice) }.andReturn()))
        // Removes the client created above.
        mockMvc.delete("/internal/publicapi/clients/$clientId") { bearer(alice) }
    }

    /**
     * Posts the JSON body as alice unless another caller's JWT is given.
     */
    private fun createClient(body: String, caller: String = alice): MvcResult = mockMvc.post("/internal/publicapi/clients") {
        bearer(caller)
        contentType = MediaType.APPLICATION_JSON
        content = body
    }.andReturn()

    /**
     * Sends client_id and client_secret as form parameters, with no Basic header.
     */
    private fun clientCredentials(clientId: String, secret: String) =
        token(null, "grant_type" to "client_credentials", "client_id" to clientId, "client_secret" to secret)
}
