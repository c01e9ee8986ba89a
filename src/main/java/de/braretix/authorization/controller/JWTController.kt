/*
 * Answers GET /api/jwt with JSON: JWTService creates a token for the request's
 * JustAuthorizationContext, and the shared ObjectMapper serializes the result into the response
 * body.
 */
package de.braretix.authorization.controller

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.token.JWTService
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/jwt")
class JWTController(
    private val jwtService: JWTService,
    private val objectMapper: ObjectMapper,
) {

    @RequestMapping(method = [RequestMethod.GET], produces = [MediaType.APPLICATION_JSON_VALUE])
    @ResponseBody
    fun getJWT(authContext: JustAuthorizationContext): String {
        // The return value is serialized again, so a String from createJwt would go out as a
        // quoted JSON string literal, not as raw text.
        return objectMapper.writeValueAsString(jwtService.createJwt(authContext))
    }
}
