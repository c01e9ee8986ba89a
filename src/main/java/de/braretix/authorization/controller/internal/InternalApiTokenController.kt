/*
 * Internal endpoints for the API tokens of the caller's tenant. Each handler passes the request's
 * scope set and the caller's authorization context straight to ApiTokenService. The controller
 * keeps no state and checks nothing itself.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.oauth2.client.ApiTokenService
import de.braretix.authorization.token.ApiToken
import de.braretix.authorization.token.Scope
import javax.annotation.ParametersAreNonnullByDefault
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * API tokens of the caller's tenant, one per set of scopes, given as repeated scope parameters.
 */
@RestController
@RequestMapping(value = ["/internal/apitoken"], produces = [MediaType.APPLICATION_JSON_VALUE])
@ParametersAreNonnullByDefault
class InternalApiTokenController(private val apiTokenService: ApiTokenService) {

    /**
     * Spring binds each repeated scope parameter to a Scope by name, and the Set ignores order and
     * repeats: scope=A&scope=B&scope=A asks for the same token as scope=B&scope=A. Returns null
     * when the service finds no token for this scope set.
     */
    @GetMapping
    fun getCurrentApiToken(@RequestParam scope: Set<Scope>, authContext: JustAuthorizationContext): ApiToken? =
        apiTokenService.getCurrentApiToken(authContext, scope)

    /**
     * The previous token of these scopes stops working.
     */
    @PostMapping
    fun generateApiToken(@RequestParam scope: Set<Scope>, authContext: JustAuthorizationContext): ApiToken =
        apiTokenService.generateApiTokenForScope(authContext, scope)

    /**
     * Answers with whatever the service call returns, so the body follows that call's result type.
     */
    @DeleteMapping
    fun deleteApiTokens(@RequestParam scope: Set<Scope>, authContext: JustAuthorizationContext) =
        apiTokenService.deleteApiTokensForScope(authContext, scope)
}
