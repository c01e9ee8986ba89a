package de.braretix.authorization.controller.internal

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.controller.TOTPDeviceDto
import de.braretix.authorization.controller.TOTPSecretDto
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.totp.TOTPAuthenticationService
import javax.annotation.ParametersAreNonnullByDefault
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/internal/totp"], produces = [MediaType.APPLICATION_JSON_VALUE])
@ParametersAreNonnullByDefault
class InternalTOTPDeviceController(
    private val totpAuthService: TOTPAuthenticationService
) {
    /**
     * Creates a new, ready to be confirmed, new TOTP Device
     *
     * @return the Device secret data with a qr code generated for usage
     * in a authenticator app
     */
    @GetMapping("/setup")
    fun setupAndGetNewTOTPDevice(
        authContext: JustAuthorizationContext
    ): TOTPSecretDto? {
        // A new secret is only handed out while the profile has no confirmed device, so an enabled
        // device cannot be replaced through setup.
        if (!totpAuthService.userHasConfirmedTOTPDevice(authContext.profileId)) {
            return totpAuthService.createNewDevice()
        }
        // Null signals that a confirmed device already exists; callers must delete it before
        // setting up another one.
        return null
    }

    /**
     * Verifies a newly created TOTP devices and enables it for the given profile
     */
    @PutMapping("/setup/{code}")
    fun verifyNewTOTPDevice(
        @PathVariable code: String,
        authContext: JustAuthorizationContext
    ): Boolean {
        // The code comes from the path, so it is passed as the raw string; the service decides
        // whether it matches and confirms the device.
        return totpAuthService.checkTOTPCodeAndConfirmDevice(code, authContext)
    }

    /**
     * Returns data of a previously configured TOTP device
     */
    @GetMapping("/{profileId}")
    fun getTOTPDevice(
        @PathVariable profileId: ProfileId,
        authContext: JustAuthorizationContext
    ): List<TOTPDeviceDto> {
        // The list holds only confirmed devices, so it is empty while setup is unfinished.
        return totpAuthService.findConfirmedTOTPDevice(profileId, authContext)
    }

    /**
     * Deactivates the TOTP device for the given profile
     */
    @DeleteMapping("/{profileId}")
    fun deleteTOTPDevice(
        @PathVariable profileId: ProfileId,
        authContext: JustAuthorizationContext
    ) {
        // Removing the device makes setup possible again, because setup checks only for a
        // confirmed device.
        return totpAuthService.deleteTOTPDevice(profileId, authContext)
    }
}
