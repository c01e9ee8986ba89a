/*
 * Renders the TOTP sign-in page into a jte HtmlTemplateOutput, writing the head top to bottom and
 * a body that holds only an empty root element. Beside the CSRF meta tag, it can embed a device
 * secret and QR code in a script block on a window global, and a totpError meta tag, each only
 * when its argument is non-null. Development scripts and the built bundle follow as on the plain
 * login page. renderMap unpacks a name-keyed map and delegates to render.
 */
package gg.jte.generated.precompiled

import de.braretix.authorization.controller.TOTPSecretDto
import gg.jte.html.HtmlInterceptor
import gg.jte.html.HtmlTemplateOutput
import gg.jte.runtime.TemplateUtils
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier", "DuplicatedCode", "EmptyClass", "USELESS_CAST", "RemoveRedundantCallsOfConversionMethods", "ArrayInDataClass", "RedundantSuppression")
public class JtetotploginGenerated {
    public companion object {
        @JvmField public val JTE_NAME: String = "totp-login.kte"
        // Maps generated source lines to template lines
        @JvmField public val JTE_LINE_INFO: IntArray = intArrayOf(0,0,0,2,2,2,2,2,15,15,15,15,15,15,15,15,15,15,17,17,22,22,22,23,23,23,26,26,28,28,29,29,29,29,29,29,29,29,29,30,30,32,32,50,50,59,59,59,2,3,4,5,5,5,5,5)
        /**
         * Unlike the plain login page, csrf is non-null here, while totpError and data may each be
         * null.
         */
        @JvmStatic public fun render(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, csrf:String, devMode:Boolean, totpError:Boolean?, data:TOTPSecretDto?) {
            jteOutput.writeContent("\n<!DOCTYPE html>\n<html>\n<head>\n    <meta charset=\"UTF-8\"/>\n    <link rel=\"icon\" href=\"/toro/www/favicon.png\" type=\"image/png\">\n    <link rel=\"stylesheet\" href=\"/just-client-libs/bundles/just-client-libs.bundle.css\">\n    <title>Just Social</title>\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\n    <meta name=\"csrf-token\"")
            val __jte_html_attribute_0 = csrf
            // The content attribute is written only if TemplateUtils.isAttributeRendered accepts
            // the token.
            if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
                    jteOutput.writeContent(" content=\"")
                    jteOutput.setContext("meta", "content")
                    jteOutput.writeUserContent(__jte_html_attribute_0)
                    jteOutput.setContext("meta", null)
                    jteOutput.writeContent("\"")
            }
            jteOutput.writeContent(" id=\"csrf\"/>\n\n    ")
            // When data is present, window.just.auth.totpDevice is filled in, reusing any existing
            // window.just and window.just.auth objects instead of replacing them.
            if (data != null) {
                jteOutput.writeContent("\n        <script type=\"text/javascript\">\n            window.just = window.just || {};\n            window.just.auth = window.just.auth || {};\n            window.just.auth.totpDevice = {\n                decryptedSecret: \"")
                // Each value sits between double quotes inside a script literal, so the script
                // context is set before each one is written.
                jteOutput.setContext("script", null)
                jteOutput.writeUserContent(data.decryptedSecret)
                jteOutput.writeContent("\",\n                qrCode: \"")
                jteOutput.setContext("script", null)
                jteOutput.writeUserContent(data.qrCode)
                jteOutput.writeContent("\"\n            };\n        </script>\n    ")
            }
            jteOutput.writeContent("\n\n    ")
            // The tag has three outcomes: a null totpError writes no meta tag at all, and a
            // non-null value writes the tag with its id and adds content only when
            // isAttributeRendered accepts it.
            if (totpError != null) {
                jteOutput.writeContent("\n        <meta name=\"totpError\"")
                val __jte_html_attribute_1 = totpError
                if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
                        jteOutput.writeContent(" content=\"")
                        // Attribute context for the Boolean, cleared right after so the following
                        // markup is written as plain tag content.
                        jteOutput.setContext("meta", "content")
                        jteOutput.writeUserContent(__jte_html_attribute_1)
                        jteOutput.setContext("meta", null)
                        jteOutput.writeContent("\"")
                }
                jteOutput.writeContent(" id=\"totpError\"/>\n    ")
            }
            jteOutput.writeContent("\n\n    ")
            // Development-only preamble and dev-server scripts, the same block as on the plain
            // login page.
            if (devMode) {
                jteOutput.writeContent("\n        <script type=\"module\">\n            import RefreshRuntime from '/signin/@react-refresh'\n\n            RefreshRuntime.injectIntoGlobalHook(window)\n            window.\$RefreshReg\$ = () => {\n            }\n            window.\$RefreshSig\$ = () => (type) => type\n            window.__vite_plugin_react_preamble_installed__ = true\n        </script>\n        <script type=\"module\" src=\"/signin/@vite/client\"></script>\n        <script type=\"module\" src=\"/signin/src/main.tsx\"></script>\n        <script>\n            console.info(\n                \"⚠️login served from auth-server in dev-mode. You might get errors during page load for wrong mime-types / 404s. \" +\n                \"This is required to allow seamless dev-setup when working on the login-page.\"\n            );\n        </script>\n    ")
            }
            // Bundle script and stylesheet are written in every mode, after any dev scripts.
            jteOutput.writeContent("\n    <script type=\"module\" crossorigin src=\"/signin/assets/main.js\"></script>\n    <link rel=\"stylesheet\" crossorigin href=\"/signin/assets/main.css\">\n</head>\n\n<body>\n<div id=\"root\"></div>\n</body>\n</html>\n")
        }

        @JvmStatic public fun renderMap(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, params:Map<String, Any>) {
            // A non-null cast, so a missing csrf entry throws here, while totpError and data below
            // accept absent keys as null.
            val csrf = params.get("csrf") as String
            val devMode = params.get("devMode") as Boolean
            val totpError = params.get("totpError") as Boolean?
            val data = params.get("data") as TOTPSecretDto?
            render(jteOutput, jteHtmlInterceptor, csrf, devMode, totpError, data)
        }
    }
}
