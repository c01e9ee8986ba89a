/*
 * Runs the OAuth2 and OpenID Connect flows end to end. It covers the authorization code grant for
 * just-login, the PKCE public clients just-login-mobile and swagger, client credentials for
 * gateway, and the password grant for a client made through the internal API. It also covers
 * discovery, keys and logout. Tokens are checked through introspection and, where the stored
 * record matters, through Oauth2AuthorizationService and the remember_me_token table. The logout
 * test calls LogoutSuccessHandler directly with hand-built requests and tokens instead of going
 * through a filter chain.
 */
package de.braretix.authorization

import de.braretix.authorization.config.LogoutSuccessHandler
import de.braretix.authorization.oauth2.client.Oauth2AuthorizationService
import de.braretix.authorization.totp.TOTPAwareRememberMeService
import java.time.Duration
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockHttpServletResponse
import org.springframework.mock.web.MockHttpSession
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames
import org.springframework.security.oauth2.core.oidc.OidcIdToken
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationCode
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType
import org.springframework.security.oauth2.server.authorization.oidc.authentication.OidcLogoutAuthenticationToken
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post

class OAuth2Test : IntegrationTest() {

    @Autowired
    lateinit var authorizationService: Oauth2AuthorizationService

    @Autowired
    lateinit var rememberMeServices: TOTPAwareRememberMeService

    @Autowired
    lateinit var jdbcTemplate: JdbcTemplate

    @Test
    fun `authorization code for just-login ends the session, trusts the device and stores the tokens`() {
        // The state holds a space, to show how it is encoded on the way back.
        val result = authorize("bob", *JUST_LOGIN_AUTHORIZE, "state" to "a b")
        assertTrue(result.response.redirectedUrl!!.startsWith("$JUST_LOGIN_REDIRECT?code="))
        // The state comes back percent-encoded, since queryParam does not decode it.
        assertEquals("a%20b", queryParam(result, "state"))
        // The just-login flow ends the server session, yet it leaves a trusted-device cookie
        // behind.
        assertNull(result.request.getSession(false))
        assertTrue(result.response.getCookie("trusted-device") != null)

        val code = queryParam(result, "code")!!
        // The code is looked up with the "code" token type. The stored record gives its issue and
        // expiry times, which are five minutes apart.
        val stored = authorizationService.findByToken(code, OAuth2TokenType(OAuth2ParameterNames.CODE))!!
        val codeToken = stored.getToken(OAuth2AuthorizationCode::class.java)!!.token
        assertEquals(Duration.ofMinutes(5), Duration.between(codeToken.issuedAt, codeToken.expiresAt))

        val tokens = json(token(httpBasic("just-login", "login-secret"),
            "grant_type" to "authorization_code", "code" to code, "redirect_uri" to JUST_LOGIN_REDIRECT))
        val accessToken = tokens["access_token"].asText()
        val refreshToken = tokens["refresh_token"].asText()
        // The access and refresh tokens resolve to the record with the same id as the code.
        assertEquals(stored.id, authorizationService.findByToken(accessToken, OAuth2TokenType.ACCESS_TOKEN)!!.id)
        assertEquals(stored.id, authorizationService.findByToken(refreshToken, OAuth2TokenType.REFRESH_TOKEN)!!.id)
        val claims = introspect(accessToken)
        assertTrue(claims["active"].asBoolean())
        // bob's token carries PROFILE,2 and the tenant TENANT.
        assertEquals("PROFILE,2", claims["profileId"].asText())
        assertEquals(TENANT, claims["tenantId"].asText())

        // Revocation without a type hint finds the refresh token too
        mockMvc.post("/oauth2/revoke") {
            with(httpBasic("just-login", "login-secret"))
            param("token", refreshToken)
        }.andExpect { status { isOk() } }
        // Once the refresh token is revoked, refreshing with it fails with 400.
        assertEquals(400, token(httpBasic("just-login", "login-secret"),
            "grant_type" to "refresh_token", "refresh_token" to refreshToken).response.status)

        // The code is used up
        assertEquals(400, token(httpBasic("just-login", "login-secret"),
            "grant_type" to "authorization_code", "code" to code, "redirect_uri" to JUST_LOGIN_REDIRECT).response.status)
    }

    @Test
    fun `just-login refreshes with its secret, the public mobile client with its client_id alone, swagger not at all`() {
        val justLoginCode = queryParam(authorize("bob", *JUST_LOGIN_AUTHORIZE), "code")!!
        val justLoginRefresh = json(token(httpBasic("just-login", "login-secret"),
            "grant_type" to "authorization_code", "code" to justLoginCode, "redirect_uri" to JUST_LOGIN_REDIRECT))["refresh_token"].asText()
        // just-login may also pass its secret as form parameters instead of using Basic auth.
        val refreshed = json(token(null, "grant_type" to "refresh_token", "refresh_token" to justLoginRefresh,
            "client_id" to "just-login", "client_secret" to "login-secret"))
        assertTrue(introspect(refreshed["access_token"].asText())["active"].asBoolean())

        val mobileCode = queryParam(authorize("bob", *MOBILE_AUTHORIZE), "code")!!
        val mobileTokens = json(token(null, "grant_type" to "authorization_code", "client_id" to "just-login-mobile",
            "code" to mobileCode, "code_verifier" to CODE_VERIFIER, "redirect_uri" to MOBILE_REDIRECT))
        val mobileRefresh = mobileTokens["refresh_token"].asText()
        // The public client refreshes with client_id alone. It gets a new access token but keeps
        // the same refresh token.
        val mobileRefreshed = json(token(null, "grant_type" to "refresh_token", "client_id" to "just-login-mobile",
            "refresh_token" to mobileRefresh))
        assertNotEquals(mobileTokens["access_token"].asText(), mobileRefreshed["access_token"].asText())
        assertEquals(mobileRefresh, mobileRefreshed["refresh_token"].asText())
        // swagger cannot use the mobile client's refresh token and gets 400.
        assertEquals(400, token(null, "grant_type" to "refresh_token", "client_id" to "swagger",
            "refresh_token" to mobileRefresh).response.status)

        val swaggerRedirect = "$DOMAIN_PREFIX/toro/swagger-ui/oauth2-redirect.html"
        // swagger's request reuses MOBILE_AUTHORIZE with its own client_id and redirect_uri, so
        // the PKCE challenge is still the one for CODE_VERIFIER.
        val swaggerAuthorize = MOBILE_AUTHORIZE.map {
            when (it.first) {
                "client_id" -> "client_id" to "swagger"
                "redirect_uri" -> "redirect_uri" to swaggerRedirect
                else -> it
            }
        }.toTypedArray()
        val swaggerCode = queryParam(authorize("bob", *swaggerAuthorize), "code")!!
        // The reversed verifier does not hash to the challenge, so the exchange fails with 400.
        val wrongVerifier = token(null, "grant_type" to "authorization_code", "client_id" to "swagger",
            "code" to swaggerCode, "code_verifier" to CODE_VERIFIER.reversed(), "redirect_uri" to swaggerRedirect)
        assertEquals(400, wrongVerifier.response.status)
        // A new code is fetched for the correct exchange, which then succeeds.
        val swaggerCode2 = queryParam(authorize("bob", *swaggerAuthorize), "code")!!
        val swaggerTokens = json(token(null, "grant_type" to "authorization_code", "client_id" to "swagger",
            "code" to swaggerCode2, "code_verifier" to CODE_VERIFIER, "redirect_uri" to swaggerRedirect))
        assertTrue(introspect(swaggerTokens["access_token"].asText())["active"].asBoolean())
        // swagger gets an access token but no refresh token at all.
        assertNull(swaggerTokens["refresh_token"])
    }

    @Test
    fun `the gateway client gets a token with client credentials, and revoked or unknown tokens are inactive`() {
        // gateway authenticates with Basic auth and asks for the api scope, which introspection
        // then shows.
        val accessToken = json(token(httpBasic("gateway", "gateway-secret"),
            "grant_type" to "client_credentials", "scope" to "api"))["access_token"].asText()
        val claims = introspect(accessToken)
        assertTrue(claims["active"].asBoolean())
        assertEquals("api", claims["scope"].asText())

        mockMvc.post("/oauth2/revoke") {
            with(httpBasic("gateway", "gateway-secret"))
            param("token", accessToken)
        }.andExpect { status { isOk() } }
        // After revocation the token introspects as inactive, as does a token the server never
        // issued.
        assertFalse(introspect(accessToken)["active"].asBoolean())
        assertFalse(introspect("unknown")["active"].asBoolean())
        // A wrong client secret gets 401.
        assertEquals(401, token(httpBasic("gateway", "wrong"), "grant_type" to "client_credentials").response.status)
    }

    @Test
    fun `the password grant gives a user token to a client that allows it`() {
        // The client is made through the internal API as alice, with the PASSWORD grant and only
        // the PEOPLE_READ scope.
        val client = json(mockMvc.post("/internal/publicapi/clients") {
            header("Authorization", "Bearer ${jwt("alice")}")
            contentType = MediaType.APPLICATION_JSON
            content = """{"clientName": "Password client", "authorizationGrantTypes": ["PASSWORD"], "scopes": ["PEOPLE_READ"]}"""
        }.andReturn())
        val clientId = client["clientId"].asText()
        val secret = client["clientSecret"].asText()
        // Passes bob's credentials and the client's secret as form parameters.
        fun passwordGrant(password: String, scope: String) = token(null, "grant_type" to "password",
            "client_id" to clientId, "client_secret" to secret, "username" to "bob", "password" to password, "scope" to scope)

        // With PEOPLE_READ on the client, the user:people.read scope is granted, and the token
        // carries bob's profile and tenant.
        val claims = introspect(json(passwordGrant("bob-secret", "user:people.read"))["access_token"].asText())
        assertEquals("PROFILE,2", claims["profileId"].asText())
        assertEquals(TENANT, claims["tenantId"].asText())
        assertEquals("user:people.read", claims["scope"].asText())

        // user:wiki.read lies beyond the client's scopes and is answered with invalid_scope.
        assertTrue(passwordGrant("bob-secret", "user:wiki.read").response.contentAsString.contains("invalid_scope"))
        // For a wrong password, only a status other than 200 is asserted.
        assertNotEquals(200, passwordGrant("wrong", "user:people.read").response.status)
        // just-login has no password grant, so its request is refused as unauthorized_client.
        val notAllowed = token(httpBasic("just-login", "login-secret"),
            "grant_type" to "password", "username" to "bob", "password" to "bob-secret")
        assertTrue(notAllowed.response.contentAsString.contains("unauthorized_client"))
    }

    @Test
    fun `OIDC discovery and keys answer, and logout ends the session and the remember-me login`() {
        mockMvc.get("/.well-known/openid-configuration").andExpect { status { isOk() } }
        mockMvc.get("/oauth2/jwks").andExpect { status { isOk() } }

        // Logging in with remember = true sets the remember cookie that the logout must clear.
        val remember = login("alice", remember = true).response.getCookie("remember")!!
        val user = UsernamePasswordAuthenticationToken.authenticated("alice", null, emptyList())
        // The id token is built by hand with a one-minute lifetime. The logout token constructor
        // that takes an OidcIdToken marks the token authenticated, while the one taking a string
        // hint below leaves it unauthenticated.
        val idToken = OidcIdToken("id-token", Instant.now(), Instant.now().plusSeconds(60), mapOf("sub" to "alice"))
        // The handler is built directly with the context's remember-me service and DOMAIN_PREFIX
        // as the fallback target.
        val handler = LogoutSuccessHandler(rememberMeServices, DOMAIN_PREFIX)

        // The request carries the remember cookie and a session for the handler to end.
        val request = MockHttpServletRequest().apply { setCookies(remember); setSession(MockHttpSession()) }
        val response = MockHttpServletResponse()
        handler.onAuthenticationSuccess(request, response,
            OidcLogoutAuthenticationToken(idToken, user, null, "just-login", "https://client.example/bye", "a b"))
        // For an authenticated logout the handler redirects to the post-logout URI with the state
        // percent-encoded.
        assertEquals("https://client.example/bye?state=a%20b", response.redirectedUrl)
        assertNull(request.getSession(false))
        // Both cookies are sent back with max age 0, and alice's remember-me rows are gone from
        // the table.
        assertEquals(0, response.getCookie("JSESSIONID")!!.maxAge)
        assertEquals(0, response.getCookie("remember")!!.maxAge)
        assertEquals(0, jdbcTemplate.queryForObject("SELECT count(*) FROM remember_me_token WHERE username = ?", Int::class.java, "alice"))

        val unauthenticated = MockHttpServletResponse()
        // With only a string hint the logout token is unauthenticated, and the handler redirects
        // to DOMAIN_PREFIX instead of the client's URI.
        handler.onAuthenticationSuccess(MockHttpServletRequest(), unauthenticated,
            OidcLogoutAuthenticationToken("hint", user, null, "just-login", "https://client.example/bye", "a b"))
        assertEquals(DOMAIN_PREFIX, unauthenticated.redirectedUrl)
    }
}
