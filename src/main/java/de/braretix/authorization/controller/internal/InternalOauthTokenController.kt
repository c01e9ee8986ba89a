/*
 * Exposes two HTTP endpoints under /internal/token that pass a profile id from the URL path to
 * OauthTokenService: one deletes the profile's mobile tokens and one counts them. The controller
 * keeps no state of its own, and each call is a single delegation.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.oauth2.client.OauthTokenService
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * Offers methods to do operations on tokens between just projects
 */
@RestController
@RequestMapping("/internal/token")
class InternalOauthTokenController internal constructor(val oauthTokenService: OauthTokenService) {

    /**
     * The Int the service returns is sent back unchanged as the response body.
     */
    @DeleteMapping("/mobile/{profileId}")
    fun deleteMobileTokensForProfile(@PathVariable profileId: ProfileId): Int {
        return oauthTokenService.deleteMobileTokensForProfile(profileId)
    }

    @GetMapping("/mobile/{profileId}/count")
    fun countMobileTokensForProfile(@PathVariable profileId: ProfileId): Int {
        return oauthTokenService.countMobileTokensForProfile(profileId)
    }
}
