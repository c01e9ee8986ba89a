/*
 * Starts the Spring Boot authorization server, with the JWT server auto-configuration left out of
 * startup and the application class marked refresh-scoped.
 */
package de.braretix.authorization

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.security.oauth2.server.servlet.OAuth2AuthorizationServerJwtAutoConfiguration
import org.springframework.boot.runApplication
import org.springframework.cloud.context.config.annotation.RefreshScope

@SpringBootApplication(
  exclude = [
    // Imports a JwtDecoder that we don't want, we use opaque tokens everywhere
    OAuth2AuthorizationServerJwtAutoConfiguration::class,
  ],
)
@RefreshScope
class JustAuthorizationServerApplication

/**
 * Arguments go straight to Spring, so command-line options can set configuration properties.
 */
fun main(vararg args: String) {
  runApplication<JustAuthorizationServerApplication>(*args)
}
