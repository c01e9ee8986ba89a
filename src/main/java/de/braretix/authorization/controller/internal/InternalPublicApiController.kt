/*
 * Internal endpoints for the public API clients of the caller's tenant: list, create, update, new
 * secret and delete. Each one passes the path id, the request body and the caller's authorization
 * context to PublicApiService. Request and response bodies are the data classes declared next to
 * this controller. Only create and secret renewal answer with PublicApiClientCreateResponse, the
 * one type here with a secret field.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.oauth2.client.PublicApiService
import javax.annotation.ParametersAreNonnullByDefault
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * Public API clients of the caller's tenant.
 */
@RestController
@RequestMapping(value = ["/internal/publicapi/clients"], produces = [MediaType.APPLICATION_JSON_VALUE])
@ParametersAreNonnullByDefault
class InternalPublicApiController(private val publicApiService: PublicApiService) {

    /**
     * The PublicApiClient view has no secret field, so a listing never exposes secrets.
     */
    @GetMapping
    fun getAllClients(authContext: JustAuthorizationContext): List<PublicApiClient> =
        publicApiService.getAllClients(authContext)

    /**
     * The answer carries the only copy of the client secret.
     */
    @PostMapping
    fun createClient(
        @RequestBody createRequest: PublicApiClientCreateRequest,
        authContext: JustAuthorizationContext,
    ): PublicApiClientCreateResponse = publicApiService.createClient(createRequest, authContext)

    /**
     * The client is named only by the path, since the update body has no id. The body's
     * redirectUris may be null, unlike in the create request.
     */
    @PutMapping("/{clientId}")
    fun updateClient(
        @PathVariable clientId: String,
        @RequestBody updateRequest: PublicApiClientUpdateRequest,
        authContext: JustAuthorizationContext,
    ): PublicApiClient = publicApiService.updateClient(clientId, updateRequest, authContext)

    /**
     * The old secret stops working.
     */
    @PostMapping("/{clientId}/secret")
    fun generateNewClientSecret(
        @PathVariable clientId: String,
        authContext: JustAuthorizationContext,
    ): PublicApiClientCreateResponse = publicApiService.generateNewClientSecret(clientId, authContext)

    /**
     * Answers with whatever deleteClient returns; any handling of an unknown client id happens in
     * the service.
     */
    @DeleteMapping("/{clientId}")
    fun deleteClient(@PathVariable clientId: String, authContext: JustAuthorizationContext) =
        publicApiService.deleteClient(clientId, authContext)
}
