/*
 * Issues and checks the signed JWTs kept in the trusted-device cookie. A token carries the profile
 * id as its subject plus a lifetime. Checking verifies the token through JwtVerifier and then
 * compares its subject with the expected profile.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import de.braretix.jwtfilter.generator.JwtClaimsBuilder
import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.jwtfilter.keys.JwtKeyLoadingException
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder
import de.braretix.jwtfilter.verifier.JwtVerifier
import java.time.Duration
import org.jose4j.jwt.MalformedClaimException
import org.jose4j.jwt.consumer.InvalidJwtException
import org.jose4j.lang.JoseException
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

@Service
class TrustedDeviceTokenService(private val jwtVerifier: JwtVerifier, private val jwtGenerator: JwtGenerator) {

    companion object {
        private val LOG = LoggerFactory.getLogger(TrustedDeviceTokenService::class.java)
    }

    /**
     * Returns true only when verification succeeds and the subject names this profile. A token for
     * another profile, or one that fails verification or parsing, gives false.
     */
    fun isTokenValidForUser(trustedDeviceToken: String, profileId: ProfileId): Boolean {
        val builder = JwtVerificationConstraintBuilder().withRequireSubject()
        try {
            val claims = jwtVerifier.verify(builder, trustedDeviceToken)
            val tokenOwner = ProfileId.fromString(claims.subject)
            if (profileId == tokenOwner) {
                return true
            }
        } catch (e: JwtKeyLoadingException) {
            // When the keys can't be loaded the token cannot be verified and is therefore not accepted
            LOG.error("Could not load keys to verify trusted-device tokens. This should never happen...", e)
            return false
        } catch (e: InvalidJwtException) {
            // Do nothing on this exception.
        } catch (e: MalformedClaimException) {
            // Do nothing on this exception.
        } catch (e: NullPointerException) {
            // Do nothing on this exception.
        }
        return false
    }

    fun issueToken(profileId: ProfileId, lifetime: Duration): String? {
        try {
            // The lifetime is passed in whole minutes, so the default 30 days becomes 43,200, and
            // any part of a minute is dropped.
            val claimsBuilder = JwtClaimsBuilder().withSubject(profileId.toString()).withLifetime(lifetime.toMinutes())
            return jwtGenerator.generateJWT(claimsBuilder)
        } catch (e: JwtKeyLoadingException) {
            LOG.error("Failed to create JWT for device cookie:", e)
        } catch (e: JoseException) {
            LOG.error("Failed to create JWT for device cookie:", e)
        }
        // Null tells the caller that no token could be signed, and the cookie handler then skips
        // setting the cookie.
        return null
    }
}
