/*
 * Integration tests of browser login through MockMvc: form login, account lock after failed
 * attempts, mandatory TOTP, remember-me, the /api/jwt endpoint and login by JWT. Most tests carry
 * state from one request to the next, either by reusing the MockHttpSession of an earlier result
 * or by sending a cookie from its response. The TOTP test also reads the secret off the rendered
 * page to compute a valid code.
 */
package de.braretix.authorization

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.settings.SettingsService
import de.braretix.authorization.settings.TenantSettings
import de.braretix.authorization.totp.TOTPDeviceRepository
import de.braretix.authorization.trusteddevice.AccountFailedLoginService
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder
import de.braretix.jwtfilter.verifier.JwtVerifiers
import jakarta.servlet.http.Cookie
import java.net.URI
import java.util.concurrent.Executors
import org.hamcrest.Matchers.containsString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.mock.web.MockHttpSession
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf
import org.springframework.test.web.servlet.MvcResult
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post

class BrowserLoginTest : IntegrationTest() {

    @Autowired
    lateinit var settingsService: SettingsService

    @Autowired
    lateinit var totpDeviceRepository: TOTPDeviceRepository

    @Autowired
    lateinit var accountFailedLoginService: AccountFailedLoginService

    @Test
    fun `the login page sends a logged-in user on and hides remember-me for the mobile client`() {
        // Reusing the session of a finished login makes the next request count as logged in.
        val session = login("bob").request.session as MockHttpSession
        mockMvc.get("/login") { this.session = session }.andExpect { redirectedUrl(DOMAIN_PREFIX) }

        val mobileSession = MockHttpSession()
        // Starting an authorization for the mobile client as an HTML request leaves state in
        // mobileSession, which the login page reads to hide remember-me.
        mockMvc.get(authorizeUri(*MOBILE_AUTHORIZE)) {
            this.session = mobileSession
            accept = MediaType.TEXT_HTML
        }
        mockMvc.get("/login") { this.session = mobileSession }
            .andExpect { content { string(containsString("""<meta name="hide-remember-me" content="true" id="hide-remember-me"/>""")) } }
        // A fresh request with no session gets the meta tag without content, so remember-me stays
        // shown.
        mockMvc.get("/login")
            .andExpect { content { string(containsString("""<meta name="hide-remember-me" id="hide-remember-me"/>""")) } }
    }

    @Test
    fun `form login goes to the domain prefix, and a wrong password, an unknown user or a blank field to the error page`() {
        assertEquals(DOMAIN_PREFIX, login("bob").response.redirectedUrl)
        assertEquals("/login?error", login("bob", password = "wrong").response.redirectedUrl)
        assertEquals("/login?error", login("nobody").response.redirectedUrl)
        // An empty password fails the same way, with the same error URL.
        assertEquals("/login?error", login("bob", password = "").response.redirectedUrl)
    }

    @Test
    fun `too many failed logins lock the account, and a trusted-device cookie still lets it in`() {
        // Authorizing dave sets a trusted-device cookie, which is kept for the locked login below.
        val trustedDevice = authorize("dave", *JUST_LOGIN_AUTHORIZE).response.getCookie("trusted-device")!!
        assertEquals(DOMAIN_PREFIX, login("dave").response.redirectedUrl)
        // Six wrong passwords are enough for the correct password to fail afterwards.
        repeat(6) { login("dave", password = "wrong") }

        assertEquals("/login?error", login("dave").response.redirectedUrl)
        // The same credentials as the refused login, plus the trusted-device cookie; the redirect
        // to the domain prefix shows this device gets past the lock.
        val withTrustedDevice = mockMvc.post("/login") {
            with(csrf())
            cookie(trustedDevice)
            param("username", "dave")
            param("password", "dave-secret")
        }.andReturn()
        assertEquals(DOMAIN_PREFIX, withTrustedDevice.response.redirectedUrl)

        // Failures that arrive together are all counted
        val profileId = ProfileId.fromString("PROFILE,99")
        accountFailedLoginService.countFailedLoginAttempt(profileId)
        val pool = Executors.newFixedThreadPool(4)
        (1..20).map { pool.submit { accountFailedLoginService.countFailedLoginAttempt(profileId) } }.forEach { it.get() }
        pool.shutdown()
        // One call before the pool, 20 from it and this call make 22, so no increment was lost.
        assertEquals(22, accountFailedLoginService.countFailedLoginAttempt(profileId).failCount)
    }

    @Test
    fun `mandatory MFA asks for a TOTP code, and remember-me waits for it`() {
        // Setting mfaMandatory to true for this tenant turns on the TOTP step for erin.
        settingsService.upsert(TenantSettings(TenantId.fromString(ERIN_TENANT), true))
        val passwordStep = login("erin", remember = true)
        assertEquals("/totp/login", passwordStep.response.redirectedUrl)
        // The password step alone issues no remember-me cookie.
        assertNull(passwordStep.response.getCookie("remember"))
        val session = passwordStep.request.session as MockHttpSession
        // While the TOTP step is pending, the login page sends the user back to it.
        mockMvc.get("/login") { this.session = session }.andExpect { redirectedUrl("/totp/login") }

        // The TOTP page shows the secret, which the test reads to compute valid codes.
        val secret = totpSecret(mockMvc.get("/totp/login") { this.session = session }.andReturn())
        mockMvc.post("/totp/login") {
            this.session = session
            with(csrf())
            param("code", "000000")
        }.andExpect { redirectedUrl("/totp/login?error=wrong_code") }
        val errorPage = mockMvc.get("/totp/login?error=wrong_code") { this.session = session }.andReturn()
        assertTrue(errorPage.response.contentAsString.contains("""<meta name="totpError" content="true" id="totpError"/>"""))
        // The error page shows the same secret, so a wrong code does not replace it.
        assertEquals(secret, totpSecret(errorPage))

        val codeStep = mockMvc.post("/totp/login") {
            this.session = session
            with(csrf())
            // A code computed from the secret read off the page.
            param("code", totpCode(secret))
        }.andReturn()
        assertEquals(DOMAIN_PREFIX, codeStep.response.redirectedUrl)
        // The remember-me cookie appears only once the TOTP step succeeds.
        assertNotNull(codeStep.response.getCookie("remember"))
        // A successful code leaves the profile's TOTP device confirmed.
        assertTrue(totpDeviceRepository.findTOTPDeviceByProfileId(ProfileId.fromString("PROFILE,5"))!!.confirmed)
    }

    @Test
    fun `remember-me logs a new session in, where api jwt accepts it, but never for a user without a tenant`() {
        // The remember cookie alone, with no session, must authenticate /api/jwt.
        val remember = login("alice", remember = true).response.getCookie("remember")!!
        val result = mockMvc.get("/api/jwt") { cookie(remember) }.andReturn()
        assertEquals(200, result.response.status)
        assertNotNull(result.response.getCookie("just-id"))

        // carol has no tenant: the login itself still succeeds, but no remember-me cookie is
        // issued.
        val withoutTenant = login("carol", remember = true).response
        assertEquals(DOMAIN_PREFIX, withoutTenant.redirectedUrl)
        assertNull(withoutTenant.getCookie("remember"))
    }

    @Test
    fun `api jwt gives the logged-in user a JWT and the just-id cookie, and refuses anybody else`() {
        val session = login("bob").request.session as MockHttpSession
        val result = mockMvc.get("/api/jwt") { this.session = session }.andReturn()
        // The body is a JSON string, so its quotes are trimmed before the token is verified.
        val jwt = result.response.contentAsString.trim('"')
        val claims = JwtVerifiers.createEncryptedTokenVerifier(keys).verify(JwtVerificationConstraintBuilder(), jwt)
        assertEquals("2", claims.subject)
        assertEquals(TENANT, claims.getClaimValue("tenantId"))
        assertNotNull(result.response.getCookie("just-id"))

        // A request without a session that asks for JSON gets 401.
        mockMvc.get("/api/jwt") { accept = MediaType.APPLICATION_JSON }.andExpect { status { isUnauthorized() } }
    }

    @Test
    fun `registration, account and about pages render the login template`() {
        // Each path must render a page that contains the csrf element.
        for (path in listOf("/registration/new", "/account/password", "/about/imprint")) {
            mockMvc.get(path).andExpect {
                status { isOk() }
                content { string(containsString("""id="csrf"/>""")) }
            }
        }
    }

    @Test
    fun `a valid JWT authenticates a request, and on the login page turns a saved request into a session login`() {
        val jwt = jwt("alice")
        mockMvc.get("/api/jwt") { header("Authorization", "Bearer $jwt") }.andExpect { status { isOk() } }
        // Prefixing an x breaks the token, and the JSON accept header makes the refusal a 401.
        mockMvc.get("/api/jwt") { header("Authorization", "Bearer x$jwt"); accept = MediaType.APPLICATION_JSON }
            .andExpect { status { isUnauthorized() } }

        val session = MockHttpSession()
        // Starts an authorization without a login, so the session holds a saved request.
        mockMvc.get(authorizeUri(*JUST_LOGIN_AUTHORIZE)) {
            this.session = session
            accept = MediaType.TEXT_HTML
        }
        // A valid JWT in the just-id cookie on the login page logs the session in and redirects to
        // the saved authorize request.
        val savedRequest = mockMvc.get("/login") { this.session = session; cookie(Cookie("just-id", jwt)) }
            .andReturn().response.redirectedUrl!!
        assertTrue(savedRequest.contains("/oauth2/authorize"), savedRequest)
        // Replaying the saved request in the same session now issues a code to the client's
        // redirect URI.
        val authorized = mockMvc.get(URI(savedRequest)) { this.session = session }.andReturn()
        assertTrue(authorized.response.redirectedUrl!!.startsWith("$JUST_LOGIN_REDIRECT?code="))
    }

    /**
     * Takes the secret from the page script; the pattern allows only A to Z and 2 to 7, the Base32
     * alphabet.
     */
    private fun totpSecret(page: MvcResult) =
        Regex("""decryptedSecret: "([A-Z2-7]+)"""").find(page.response.contentAsString)!!.groupValues[1]

    companion object {
        /**
         * Tenant that the TOTP test switches to mandatory MFA.
         */
        const val ERIN_TENANT = "TENANT,9c8b7a65-4d3e-4f2a-8b1c-0d9e8f7a6b5c"
    }
}
