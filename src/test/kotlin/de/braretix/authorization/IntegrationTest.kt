package de.braretix.authorization

import de.braretix.jwtfilter.keys.PublicKeyCache
import de.braretix.jwtfilter.verifier.JwtVerifiers
import de.braretix.toro.ToroStub
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.sql.DriverManager
import java.util.Base64
import java.util.Optional
import org.apache.curator.test.TestingServer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.mock.web.MockHttpSession
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.MvcResult
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post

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
        "logging.level.root=WARN",
    ],
)
@AutoConfigureMockMvc
@EmbeddedKafka(topics = ["just.tenants"], partitions = 1)
abstract class IntegrationTest {

    @Autowired
    lateinit var mockMvc: MockMvc

    /**
     * Posts the login form of a user of the toro stand-in, whose password is "<name>-secret".
     */
    fun login(
        username: String,
        password: String = "$username-secret",
        session: MockHttpSession = MockHttpSession(),
        remember: Boolean = false,
    ): MvcResult = mockMvc.post("/login") {
        this.session = session
        with(csrf())
        param("username", username)
        param("password", password)
        if (remember) param("remember", "true")
    }.andReturn()

    /**
     * A JWT for a user logged in with the form, as /api/jwt gives it.
     */
    fun jwt(username: String): String {
        val session = login(username).request.session as MockHttpSession
        return mockMvc.get("/api/jwt") { this.session = session }.andReturn().response.contentAsString.trim('"')
    }

    companion object {
        const val TENANT = "TENANT,6f1c2a3e-5b4d-4c7e-9a8b-0d1e2f3a4b5c"
        const val DB_URL = "jdbc:postgresql://localhost:5432/just_auth_test"

        private val zookeeper = TestingServer()
        private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val keys = PublicKeyCache({ Optional.of(keyPair.private.encoded) }, { Optional.of(keyPair.public.encoded) })
        private val toro = ToroStub(ToroStub.readUsers(Path.of("stubs/toro/users.json")), JwtVerifiers.createEncryptedTokenVerifier(keys))
            .start(0)

        init {
            DriverManager.getConnection(DB_URL, "just_auth_test", "just_auth_test").use {
                it.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public")
            }
            // Read while the environment is prepared, before the context could take them from elsewhere
            System.setProperty("spring.cloud.zookeeper.connect-string", zookeeper.connectString)
            System.setProperty("just.toro.internal", "http://localhost:${toro.address.port}")
            System.setProperty("just.common.jwt.privateKey", Base64.getEncoder().encodeToString(keyPair.private.encoded))
            System.setProperty("just.common.jwt.publicKey", Base64.getEncoder().encodeToString(keyPair.public.encoded))
        }
    }
}
