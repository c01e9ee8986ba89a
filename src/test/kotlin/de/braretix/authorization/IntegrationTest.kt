/*
 * Base class for the integration tests. Its companion starts ZooKeeper, the toro stub and a fresh
 * RSA key pair, and empties the database once per JVM. It then hands their addresses and keys to
 * Spring as system properties. Subclasses drive the running application through MockMvc with the
 * helpers here: login posts the form, jwt and authorize build on a logged-in session, token and
 * introspect call the OAuth2 endpoints, and queryParam reads the redirect a flow ends in. The
 * helpers return the raw MvcResult or JSON, so each test decides which status to expect.
 */
package de.braretix.authorization

import com.atlassian.onetime.core.TOTPGenerator
import com.atlassian.onetime.model.TOTPSecret
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.jwtfilter.keys.PublicKeyCache
import de.braretix.jwtfilter.verifier.JwtVerifiers
import de.braretix.toro.ToroStub
import java.net.URI
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.sql.DriverManager
import java.util.Base64
import java.util.Optional
import org.apache.curator.test.TestingServer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.MediaType
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.mock.web.MockHttpSession
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.MvcResult
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post
import org.springframework.test.web.servlet.request.RequestPostProcessor
import org.springframework.web.util.UriComponentsBuilder

/**
 * The whole application against PostgreSQL (database just_auth_test, emptied once per run),
 * Curator's TestingServer for ZooKeeper, an embedded Kafka broker and the toro stand-in, which
 * serves the users of stubs/toro/users.json.
 */
@SpringBootTest(
    properties = [
        "spring.datasource.url=jdbc:postgresql://localhost:5432/just_auth_test",
        "spring.datasource.username=just_auth_test",
        "spring.datasource.password=just_auth_test",
        "spring.kafka.bootstrap-servers=\${spring.embedded.kafka.brokers}",
        "just.toro.oauth2.resource.client_secret=gateway-secret",
        "just.toro.oauth.clientSecret=login-secret",
        "just.auth.mfaEncryptionPassword=mfa-password",
        "just.auth.scheduledJobs.enabled=true",
        "just.permission.grants=PROFILE,1 manage TENANT,6f1c2a3e-5b4d-4c7e-9a8b-0d1e2f3a4b5c;PROFILE,1 manage PROFILE,6;PROFILE,4 manage TENANT,0b6d9a52-3c1e-4f8a-b7d2-5e9f1a2c3d4e",
        "logging.level.root=WARN",
    ],
)
@AutoConfigureMockMvc
@EmbeddedKafka(topics = ["just.tenants"], partitions = 1)
abstract class IntegrationTest {

    @Autowired
    lateinit var mockMvc: MockMvc

    @Autowired
    lateinit var objectMapper: ObjectMapper

    fun json(result: MvcResult): JsonNode = objectMapper.readTree(result.response.contentAsString)

    /**
     * Posts the login form of a user of the toro stand-in, whose password is "<name>-secret".
     */
    fun login(
        username: String,
        password: String = "$username-secret",
        session: MockHttpSession = MockHttpSession(),
        remember: Boolean = false,
    ): MvcResult = mockMvc.post("/login") {
        // The login is stored in the caller's session. This lets authorize pass in a session whose
        // saved request the login then redirects back to.
        this.session = session
        // csrf() gives the post the CSRF token that a Spring Security form login expects by
        // default.
        with(csrf())
        param("username", username)
        param("password", password)
        // The parameter is left out entirely, not sent as false, unless remember is true.
        if (remember) param("remember", "true")
    }.andReturn()

    /**
     * A JWT for a user logged in with the form, as /api/jwt gives it.
     */
    fun jwt(username: String): String {
        // The session the login request used carries the authentication, so reusing it makes the
        // /api/jwt call run as that user.
        val session = login(username).request.session as MockHttpSession
        // The body is a JSON string literal, so the surrounding quotes are trimmed to leave the
        // bare token.
        return mockMvc.get("/api/jwt") { this.session = session }
            .andExpect { status { isOk() } }
            .andReturn().response.contentAsString.trim('"')
    }

    /**
     * The authorization endpoint as a browser meets it: the request is saved, the user logs in with
     * the form and comes back to it; the answer is the redirect to the client with the code.
     */
    fun authorize(username: String, vararg params: Pair<String, String>): MvcResult {
        val session = MockHttpSession()
        // Accepting text/html makes the security chain treat this as a browser request and keep it
        // in the session for after the login; its own result is not needed.
        mockMvc.get(authorizeUri(*params)) {
            this.session = session
            accept = MediaType.TEXT_HTML
        }
        // After the form login the redirect leads back to the saved authorize URL; !! fails the
        // helper at once if the login did not redirect.
        val savedRequest = login(username, session = session).response.redirectedUrl!!
        // Replaying that URL in the same, now authenticated session yields the redirect to
        // redirect_uri that carries the code.
        return mockMvc.get(URI(savedRequest)) { this.session = session }.andReturn()
    }

    /**
     * The authorization endpoint reads its parameters from the query string.
     */
    fun authorizeUri(vararg params: Pair<String, String>): URI = UriComponentsBuilder.fromPath("/oauth2/authorize")
        .apply { params.forEach { queryParam(it.first, it.second) } }
        .encode().build().toUri()

    /**
     * build() without decoding keeps values percent-encoded, so a state of "a b" comes back as
     * "a%20b". The result is null when the parameter is missing.
     */
    fun queryParam(result: MvcResult, name: String): String? =
        UriComponentsBuilder.fromUriString(result.response.redirectedUrl!!).build().queryParams.getFirst(name)

    /**
     * A null client adds no authentication. This serves public clients and clients that pass
     * client_id and client_secret as form parameters.
     */
    fun token(client: RequestPostProcessor?, vararg params: Pair<String, String>): MvcResult =
        mockMvc.post("/oauth2/token") {
            client?.let { with(it) }
            params.forEach { param(it.first, it.second) }
        }.andReturn()

    /**
     * Every introspection authenticates as the gateway client with the secret set in the
     * properties above.
     */
    fun introspect(token: String): JsonNode = json(mockMvc.post("/oauth2/introspect") {
        with(httpBasic("gateway", "gateway-secret"))
        param("token", token)
    }.andReturn())

    /**
     * The code belongs to the current time step of the Base32 secret, so it must be used at once.
     */
    fun totpCode(secret: String): String = TOTPGenerator().generateCurrent(TOTPSecret.fromBase32EncodedString(secret)).value

    companion object {
        /**
         * The grants property makes PROFILE,1 a manager of this tenant and of PROFILE,6, and makes
         * PROFILE,4 a manager of DAVE_TENANT only. The tests' expectations about who is refused
         * rest on these three grants.
         */
        const val TENANT = "TENANT,6f1c2a3e-5b4d-4c7e-9a8b-0d1e2f3a4b5c"
        const val DAVE_TENANT = "TENANT,0b6d9a52-3c1e-4f8a-b7d2-5e9f1a2c3d4e"
        const val DOMAIN_PREFIX = "http://localhost:8080"
        const val JUST_LOGIN_REDIRECT = "$DOMAIN_PREFIX/login/oauth2/code/just"
        val JUST_LOGIN_AUTHORIZE = arrayOf(
            "response_type" to "code", "client_id" to "just-login", "scope" to "api", "redirect_uri" to JUST_LOGIN_REDIRECT,
        )
        const val MOBILE_REDIRECT = "de.braretix.mobile.justsocial://oauth2redirect"
        /**
         * The verifier is 50 characters long, within the 43 to 128 that PKCE allows.
         */
        const val CODE_VERIFIER = "a-code-verifier-of-at-least-forty-three-characters"

        /**
         * PKCE with S256: the challenge is the SHA-256 of CODE_VERIFIER, Base64url without padding.
         */
        val MOBILE_AUTHORIZE = arrayOf(
            "response_type" to "code", "client_id" to "just-login-mobile", "scope" to "api", "redirect_uri" to MOBILE_REDIRECT,
            "code_challenge" to Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(CODE_VERIFIER.toByteArray())),
            "code_challenge_method" to "S256",
        )
        /**
         * This must name the same database as spring.datasource.url, because init empties this one
         * before the context connects.
         */
        const val DB_URL = "jdbc:postgresql://localhost:5432/just_auth_test"

        /**
         * Curator's TestingServer starts on construction, so its connectString is ready when init
         * reads it.
         */
        private val zookeeper = TestingServer()
        /**
         * A new key pair is made each run, so a JWT signed in an earlier run does not verify.
         */
        private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        /**
         * The cache receives the raw encoded keys through suppliers, and the same cache builds the
         * toro stub's verifier.
         */
        val keys = PublicKeyCache({ Optional.of(keyPair.private.encoded) }, { Optional.of(keyPair.public.encoded) })
        /**
         * The stub is started as it is created, and init reads its port back from toro.address
         * instead of fixing one in advance.
         */
        private val toro = ToroStub(ToroStub.readUsers(Path.of("stubs/toro/users.json")), JwtVerifiers.createEncryptedTokenVerifier(keys))
            .start(0)

        /**
         * The companion is initialised once, when the class is first used, after the initialisers
         * above have run in declaration order.
         */
        init {
            DriverManager.getConnection(DB_URL, "just_auth_test", "just_auth_test").use {
                // Dropping and recreating the public schema removes every table of earlier runs
                // together with its rows.
                it.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public")
            }
            // Read while the environment is prepared, before the context could take them from elsewhere
            System.setProperty("spring.cloud.zookeeper.connect-string", zookeeper.connectString)
            System.setProperty("just.toro.internal", "http://localhost:${toro.address.port}")
            // Both keys are passed as Base64 of their standard encodings, so the application uses
            // the same pair the stub's verifier was built from.
            System.setProperty("just.common.jwt.privateKey", Base64.getEncoder().encodeToString(keyPair.private.encoded))
            System.setProperty("just.common.jwt.publicKey", Base64.getEncoder().encodeToString(keyPair.public.encoded))
        }
    }
}
