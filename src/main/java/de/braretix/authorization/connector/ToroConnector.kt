/*
 * Logs a user in against the toro service and turns the account it returns into a JustUser.
 * retrieveUser rejects blank input first, then POSTs a LoginDto to the internal /auth/login/
 * endpoint. Inside the exchange callback, any status other than 200 or an empty body ends in
 * UsernameNotFoundException. The RestClient is built once from the injected builder and reused for
 * every call.
 */
package de.braretix.authorization.connector

import de.braretix.authorization.oauth2.JustToroUser
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.LoginDto
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient

@Service
class ToroConnector(
    @Value("\${just.toro.internal}") val toroInternalUrl: String,
    restClientBuilder: RestClient.Builder
) {

    val restClient: RestClient = restClientBuilder.build()

    fun retrieveUser(username: String?, password: String?): JustUser? {
        // Null and blank values are both rejected before any network call is made.
        if (username.isNullOrBlank() || password.isNullOrBlank()) {
            throw UsernameNotFoundException("Username and password cannot be blank")
        }
        return restClient
            .post()
            .uri("$toroInternalUrl/auth/login/")
            .accept(MediaType.APPLICATION_JSON)
            .body(LoginDto(username, password))
            .exchange { _, clientResponse ->
                if (clientResponse.statusCode != HttpStatus.OK) {
                    LOG.info("Status ${clientResponse.statusCode} when retrieving user: $username")
                    throw UsernameNotFoundException("Status ${clientResponse.statusCode} when retrieving user: $username")
                }
                // bodyTo gives null for an empty body, which is turned into the same exception as
                // a bad status.
                val toroUser = clientResponse.bodyTo(JustToroUser::class.java)
                    ?: throw UsernameNotFoundException("Null returned from toro when trying to load user $username")
                // The password is set to null, so the plain credential is not stored in the built
                // user. Profile, tenant, authorities and the four account flags are copied as the
                // service sent them.
                JustUser(
                    toroUser.profileId,
                    toroUser.tenantId,
                    toroUser.username,
                    password = null,
                    authorities = toroUser.authorities,
                    toroUser.isAccountNonExpired,
                    toroUser.isAccountNonLocked,
                    toroUser.isCredentialsNonExpired,
                    toroUser.isEnabled
                )
            }
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(ToroConnector::class.java)
    }

}
