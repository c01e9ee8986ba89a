/*
 * Integration tests of the work done outside the request path: tenant messages from Kafka, the
 * cleanup of expired tokens, and the signing key kept in ZooKeeper. Kafka messages are processed
 * asynchronously, so the tenant test polls with await. The cleanup test calls the scheduler
 * methods directly instead of waiting for a schedule. The key test reads the stored key back from
 * ZooKeeper and builds a second JwkConfigProperties from it as the next start.
 */
package de.braretix.authorization

import de.braretix.authorization.config.JwkConfigProperties
import de.braretix.authorization.config.ZookeeperConfigService
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.kafka.tenant.KafkaTenantDeserializer
import de.braretix.authorization.oauth2.TokenCleanupScheduler
import de.braretix.authorization.oauth2.client.Oauth2AuthorizationService
import de.braretix.authorization.settings.SettingsService
import de.braretix.authorization.settings.TenantSettings
import de.braretix.authorization.token.RememberMeTokenRepository
import com.nimbusds.jose.jwk.JWKSelector
import com.nimbusds.jose.jwk.JWKMatcher
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.UUID
import org.apache.curator.framework.CuratorFramework
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.OAuth2AccessToken
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken
import org.springframework.test.web.servlet.get

class BackgroundTest : IntegrationTest() {

    @Autowired
    lateinit var kafkaTemplate: KafkaTemplate<String, String>

    @Autowired
    lateinit var settingsService: SettingsService

    @Autowired
    lateinit var tokenCleanupScheduler: TokenCleanupScheduler

    @Autowired
    lateinit var authorizationService: Oauth2AuthorizationService

    @Autowired
    lateinit var registeredClientRepository: RegisteredClientRepository

    @Autowired
    lateinit var rememberMeTokenRepository: RememberMeTokenRepository

    @Autowired
    lateinit var curatorFramework: CuratorFramework

    @Autowired
    lateinit var zookeeperConfigService: ZookeeperConfigService

    @Autowired
    lateinit var eventPublisher: ApplicationEventPublisher

    @Test
    fun `tenant messages add default settings, keep existing ones, skip unreadable values and delete on a tombstone`() {
        val added = TenantId.random()
        val existing = TenantId.random()
        // Gives the existing tenant mfaMandatory true, so a default overwriting it would show in
        // the assertion below.
        settingsService.upsert(TenantSettings(existing, true))

        // An unparsable value; the later assertions pass only if message processing continues
        // after it.
        kafkaTemplate.send("just.tenants", "broken", "not a tenant")
        kafkaTemplate.send("just.tenants", existing.toString(), """{"id": "$existing", "name": "Existing"}""")
        kafkaTemplate.send("just.tenants", added.toString(), """{"id": "$added", "name": "Added"}""")
        await { settingsService.find(added) != null }
        // The new tenant gets the default, while the existing tenant still has its own value of
        // true.
        assertEquals(TenantSettings.MFA_MANDATORY_DEFAULT, settingsService.find(added)!!.mfaMandatory)
        assertTrue(settingsService.find(existing)!!.mfaMandatory)

        // A null value is a tombstone for the tenant key and must remove that tenant's settings.
        kafkaTemplate.send("just.tenants", added.toString(), null)
        await { settingsService.find(added) == null }
        // Calls the deserializer directly: a null payload gives null instead of throwing.
        assertNull(KafkaTenantDeserializer().deserialize("just.tenants", null))
    }

    @Test
    fun `cleanup deletes only authorizations and remember-me tokens that are past their time`() {
        val client = registeredClientRepository.findByClientId("gateway")!!
        // Each access token lived 60 seconds and expired expiredAgo before now, for example 8 days
        // ago for the first one.
        fun authorization(token: String, expiredAgo: Duration) = OAuth2Authorization.withRegisteredClient(client)
            .principalName("gateway")
            .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
            .token(OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, token,
                Instant.now().minus(expiredAgo).minusSeconds(60), Instant.now().minus(expiredAgo)))
            .build()
        // Expired 8 days and 1 day ago: the cleanup must remove the first and keep the second, so
        // its cutoff lies between them.
        authorizationService.save(authorization("expired-long-ago", Duration.ofDays(8)))
        authorizationService.save(authorization("expired-lately", Duration.ofDays(1)))
        val daysAgo = { days: Long -> Date.from(Instant.now().minus(Duration.ofDays(days))) }
        // Remember-me tokens last used 31 days and 1 day ago; only the older one is expected to
        // go.
        rememberMeTokenRepository.createNewToken(PersistentRememberMeToken("bob", "old-series", "t", daysAgo(31)))
        rememberMeTokenRepository.createNewToken(PersistentRememberMeToken("bob", "new-series", "t", daysAgo(1)))

        // Called directly rather than by the scheduler, so the test does not depend on timing.
        tokenCleanupScheduler.deleteExpiredOauthTokens()
        tokenCleanupScheduler.deleteExpiredRememberMeTokens()

        assertNull(authorizationService.findByToken("expired-long-ago", OAuth2TokenType.ACCESS_TOKEN))
        assertNotNull(authorizationService.findByToken("expired-lately", OAuth2TokenType.ACCESS_TOKEN))
        assertNull(rememberMeTokenRepository.getTokenForSeries("old-series"))
        assertNotNull(rememberMeTokenRepository.getTokenForSeries("new-series"))
    }

    @Test
    fun `the signing key generated at the first start is stored in ZooKeeper, served, and used again at the next`() {
        // Reads a node that key setup stored under the config path.
        fun stored(name: String) = String(curatorFramework.data.forPath("/just/config/just/auth/jwk/$name"))
        val keyId = stored("id")
        // The JWK set endpoint must publish exactly one key, whose kid equals the stored id.
        val keys = json(mockMvc.get("/oauth2/jwks").andReturn())["keys"]
        assertEquals(listOf(keyId), keys.map { it["kid"].asText() })

        // A second instance built from the stored public key, private key and id acts as the next
        // start.
        val nextStart = JwkConfigProperties(stored("publicKey"), stored("privateKey"), UUID.fromString(keyId),
            zookeeperConfigService, eventPublisher)
        // Runs the startup logic by hand, as the container would after setting properties.
        nextStart.afterPropertiesSet()
        // A matcher with no conditions selects every key, so single() also asserts that there is
        // exactly one.
        val jwk = nextStart.jwkSource().get(JWKSelector(JWKMatcher.Builder().build()), null).single()
        assertEquals(keyId, jwk.keyID)
        // The stored id is unchanged, so the second start did not replace the key.
        assertEquals(keyId, stored("id"))
    }

    /**
     * Polls every 200 ms and fails with an IllegalStateException after about 30 seconds.
     */
    private fun await(condition: () -> Boolean) {
        val end = Instant.now().plusSeconds(30)
        while (!condition()) {
            check(Instant.now().isBefore(end)) { "gave up waiting" }
            Thread.sleep(200)
        }
    }
}
