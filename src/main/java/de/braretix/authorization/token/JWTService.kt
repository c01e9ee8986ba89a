/*
 * Builds login JWTs through JwtGenerator. The subject is the profile id, an optional tenant claim
 * holds the tenant id, and the lifetime comes from just.auth.jwtLifetime. A token is either
 * returned for an authorization context or set as a cookie for an authenticated JustUser
 * principal. Both paths share createLoginJWT, which wraps key loading and JOSE failures in
 * JwtConfigurationException.
 */
package de.braretix.authorization.token

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.JustUser
import de.braretix.jwtfilter.generator.JwtClaimsBuilder
import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.jwtfilter.keys.JwtKeyLoadingException
import jakarta.servlet.http.HttpServletResponse
import java.time.Duration
import org.jose4j.lang.JoseException
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpHeaders
import org.springframework.http.ResponseCookie
import org.springframework.security.authentication.AbstractAuthenticationToken
import org.springframework.stereotype.Service

@Service
class JWTService(
    @Value("\${just.auth.jwtLifetime}") private val jwtLifetime: Duration,
    private val jwtGenerator: JwtGenerator
) {

  /**
   * The return type is nullable, but createLoginJWT returns a non-null String or throws.
   */
  fun createJwt(authContext: JustAuthorizationContext): String? =
      createLoginJWT(authContext.profileId, authContext.tenantId, jwtLifetime)

  fun addJwtCookie(
      authentication: AbstractAuthenticationToken, response: HttpServletResponse
  ) {
    // The response is left unchanged when the principal is another type or the user has no tenant.
    if (authentication.principal is JustUser) {
      val user = authentication.principal as JustUser
      if (user.tenantId != null) {
        val jwt =
            createLoginJWT(user.profileId, user.tenantId, jwtLifetime)
        addCookie(jwt, response)
      }
    }
  }

  private fun createLoginJWT(profileId: ProfileId, tenantId: TenantId?, lifetime: Duration): String {
    // The lifetime is truncated to whole minutes, so 90 seconds becomes 1 minute.
    val claimsBuilder = JwtClaimsBuilder()
        .withLifetime(lifetime.toMinutes())
        .withSubject(profileId.value.toString())
    if (null != tenantId) {
      claimsBuilder.withCustomClaim(TenantId.jsonKey, tenantId.toString())
    }
    return try {
      jwtGenerator.generateJWT(claimsBuilder)
    } catch (e: JoseException) {
      throw JwtConfigurationException(e)
    } catch (e: JwtKeyLoadingException) {
      throw JwtConfigurationException(e)
    }
  }

  // Session cookie (no max age) carrying the login JWT
  private fun addCookie(jwtToken: String, response: HttpServletResponse) {
    // Secure and HttpOnly keep the cookie off plain HTTP and away from page scripts.
    val cookie = ResponseCookie.from(JUST_ID_COOKIE_NAME, jwtToken).maxAge(-1).secure(true)
        .httpOnly(true).path("/").build()
    response.addHeader(HttpHeaders.SET_COOKIE, cookie.toString())
  }

  companion object {
    private const val JUST_ID_COOKIE_NAME = "just-id"
  }
}
