/*
 * Resolves users for Spring Security by asking the toro service over HTTP and turning its
 * JustToroUser reply into a JustUser. loadUserByUsername uses a default RestClient and converts
 * 4xx replies, transport errors and empty bodies into authentication exceptions.
 * loadUserCurrentlyAuthenticated uses the injected internal client against an endpoint that takes
 * no username. Both paths end in the same mapping, which first rejects blocked accounts and then
 * copies the fields while dropping the password.
 */
package de.braretix.authorization.oauth2

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.MediaType
import org.springframework.security.authentication.AccountStatusUserDetailsChecker
import org.springframework.security.authentication.InternalAuthenticationServiceException
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestClientException
import org.springframework.web.client.body

@Service
class JustUserDetailService(
        @Value("\${just.toro.internal}") val toroInternalUrl: String,
        @Qualifier("internalRestClient")
        private val internalRestClient: RestClient,
) : UserDetailsService {

    /**
     * Created with default settings and independent of internalRestClient; only loadUserByUsername
     * uses it.
     */
    val restClient: RestClient = RestClient.create()
    /**
     * check throws an AccountStatusException subclass for a locked, disabled, expired or
     * credential-expired account.
     */
    val userDetailsChecker = AccountStatusUserDetailsChecker()

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(JustUserDetailService::class.java)
    }

    /**
     * The parameter is nullable to match the Java interface, and a null or whitespace-only name
     * such as "  " fails before any request is sent.
     */
    override fun loadUserByUsername(username: String?): JustUser {
        // do not allow empty string
        if (username.isNullOrBlank()) {
            throw UsernameNotFoundException("Username cannot be blank")
        }

        // The username is passed as a URI template variable, so it is encoded into the path rather
        // than pasted in raw.
        val user: JustToroUser? = try {
            restClient
                    .get()
                    .uri("$toroInternalUrl/auth/user/{username}", username)
                    .accept(MediaType.APPLICATION_JSON)
                    .retrieve()
                    .onStatus({ status -> status.is4xxClientError }) { _, response ->
                        LOG.error("${response.statusCode} error when loading user $username from toro")
                        // UsernameNotFoundException is not a RestClientException, so it passes the
                        // catch below and reaches the caller unchanged; an unknown name counts as
                        // a failed login, not a server fault.
                        throw UsernameNotFoundException("error when loading user $username from toro")
                    }.body<JustToroUser>()
        } catch (ex: RestClientException) {
            // 5xx replies, connection failures and unreadable bodies all arrive as
            // RestClientException and become an internal error instead of a failed lookup.
            LOG.error("Unexpected error when loading user $username from toro")
            throw InternalAuthenticationServiceException("Unexpected error when loading user $username from toro", ex)
        }
        // body returns null when the reply has no content, for example a 200 with an empty body.
        if (user == null) {
            LOG.error("No Just Social user found with username $username")
            throw UsernameNotFoundException("No Just Social user found with username $username")
        }
        return mapToroUserToJustUser(user)
    }

    /**
     * Nothing in the request names a user, so it depends on internalRestClient to identify who is
     * asking. Unlike loadUserByUsername, 4xx replies and transport errors are not caught here and
     * surface as RestClientException.
     */
    fun loadUserCurrentlyAuthenticated(): JustUser {

        val toroUser = internalRestClient
                .get()
                .uri("$toroInternalUrl/auth/user")
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .body<JustToroUser>()

        return toroUser?.let { mapToroUserToJustUser(it) }
                ?: throw UsernameNotFoundException("No Just Social user found")
    }

    /**
     * The status check runs before mapping, so a locked or disabled account throws instead of
     * producing a JustUser.
     */
    private fun mapToroUserToJustUser(toroUser: JustToroUser): JustUser {
        userDetailsChecker.check(toroUser)
        return with(toroUser) {
            JustUser(
                    profileId = profileId,
                    tenantId = tenantId,
                    username = username,
                    password = null,
                    authorities = authorities,
                    accountNonExpired = isAccountNonExpired,
                    accountNonLocked = isAccountNonLocked,
                    credentialsNonExpired = isCredentialsNonExpired,
                    enabled = isEnabled
            )
        }

    }
}
