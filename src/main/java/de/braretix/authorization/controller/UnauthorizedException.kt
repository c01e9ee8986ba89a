package de.braretix.authorization.controller

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

/**
 * The caller is not logged in or may not do this; answered with 401.
 */
@ResponseStatus(HttpStatus.UNAUTHORIZED)
class UnauthorizedException(message: String? = null) : RuntimeException(message)
