/*
 * Serves the login template for every path under /registration, /account and /about, filling the
 * model the same way LoginController does. The handler does no authentication check and no
 * redirect, so these pages always render.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.JustOauthClients
import jakarta.servlet.http.HttpSession
import org.springframework.core.env.Environment
import org.springframework.security.web.csrf.CsrfToken
import org.springframework.security.web.savedrequest.SavedRequest
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.ui.set
import org.springframework.web.bind.annotation.GetMapping

@Controller
class StandardController(val env: Environment) {

    @GetMapping("/registration/**", "/account/**", "/about/**")
    fun requestNewPassword(
        model: Model,
        csrfToken: CsrfToken,
        session: HttpSession
    ): String {
        // The model keys match the ones LoginController sets, so the shared template receives the
        // same inputs from both controllers.
        model["devMode"]=env.activeProfiles.contains("dev")
        model["csrf"] = csrfToken.token

        // A missing saved request makes isMobileClient false through the safe calls below.
        val savedRequest = session.getAttribute("SPRING_SECURITY_SAVED_REQUEST") as SavedRequest?

        val isMobileClient = savedRequest?.redirectUrl?.contains(JustOauthClients.JUST_TORO_MOBILE_LOGIN_CLIENT_ID) ?: false
        model["isMobileClient"] = isMobileClient

        return DEFAULT_TEMPLATE
    }


}
