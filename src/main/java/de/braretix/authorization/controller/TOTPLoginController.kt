/*
 * Shows the second-factor page at GET /totp/login. It casts the current authentication to
 * TOTPAuthentication, so it relies on LoginController's redirect having left one in the context.
 * If the user has no confirmed TOTP device, it fetches or creates one and adds that device's setup
 * data to the model. Otherwise the page only asks for a code. The "totp-login" template is
 * returned either way.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.totp.TOTPAuthentication
import de.braretix.authorization.totp.TOTPAuthenticationService
import org.springframework.core.env.Environment
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.csrf.CsrfToken
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.ui.set
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam

@Controller
@RequestMapping("/totp")
class TOTPLoginController(private val totpAuthenticationService: TOTPAuthenticationService, val env: Environment) {

    @GetMapping("/login")
    fun showTOTPLoginPage(
        model: Model,
        csrfToken: CsrfToken,
        @RequestParam("error", required = false) error: String? = null,
    ): String {

        // Any other authentication type here fails with a ClassCastException.
        val totpAuth = SecurityContextHolder.getContext().authentication as TOTPAuthentication
        model["devMode"] = env.activeProfiles.contains("dev")
        model["csrf"] = csrfToken.token

        // Only the presence of the error parameter matters; its value is never read.
        val hasError = error != null
        if (hasError) {
            model["totpError"] = true
        }

        // The authentication's name is the key used for every device lookup below.
        val username = totpAuth.name
        if (!totpAuthenticationService.userHasConfirmedTOTPDevice(username)) {
            // The second argument is false after an error, so the existing device keeps its secret
            // and the setup data shown before stays valid.
            val data = totpAuthenticationService.getOrCreateNewDevice(username, !hasError)
            model["data"] = data
        }

        return "totp-login"
    }

}
