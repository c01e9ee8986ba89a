package de.braretix.authorization.config

import de.braretix.jwtfilter.JwtAuthenticationToken
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.client.RestClient

@Configuration
class InternalRestClientConfiguration {

    /**
     * Calls other services on behalf of the current user: the JWT that authenticated the current
     * request is passed on as bearer token.
     */
    @Bean
    fun internalRestClient(restClientBuilder: RestClient.Builder): RestClient =
        restClientBuilder
            .requestInterceptor { request, body, execution ->
                (SecurityContextHolder.getContext().authentication as? JwtAuthenticationToken)?.let {
                    request.headers.setBearerAuth(it.credentials)
                }
                // Any other authentication, or none, sends the request without an Authorization
                // header; the context is read on the calling thread for each request.
                execution.execute(request, body)
            }
            .build()
}
