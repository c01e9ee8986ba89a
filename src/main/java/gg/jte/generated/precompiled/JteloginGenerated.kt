/*
 * Renders the sign-in HTML page into a jte HtmlTemplateOutput, writing it strictly top to bottom.
 * The head carries a CSRF meta tag and a hide-remember-me meta tag, optional development scripts,
 * and the client bundle and stylesheet; the body holds only a noscript fallback and an empty root
 * element. render takes typed arguments, and renderMap unpacks a name-keyed map and delegates to
 * render. Fixed markup goes through writeContent and caller values through writeUserContent, with
 * each value bracketed by setContext calls so it is escaped for where it sits.
 */
package gg.jte.generated.precompiled

import gg.jte.html.HtmlInterceptor
import gg.jte.html.HtmlTemplateOutput
import gg.jte.runtime.TemplateUtils
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier", "DuplicatedCode", "EmptyClass", "USELESS_CAST", "RemoveRedundantCallsOfConversionMethods", "ArrayInDataClass", "RedundantSuppression")
public class JteloginGenerated {
    public companion object {
        /**
         * Template name for this page; the line-info array below is indexed against it.
         */
        @JvmField public val JTE_NAME: String = "login.kte"
        // Maps generated source lines to template lines
        @JvmField public val JTE_LINE_INFO: IntArray = intArrayOf(0,0,0,0,0,0,0,11,11,11,11,11,11,11,11,11,11,12,12,12,12,12,12,12,12,12,14,14,32,32,67,87,87,87,0,1,2,2,2,2,2)
        /**
         * Writes the whole document in one pass, and the order of the calls is the order of the
         * markup. The meta tags are left open (no closing "/>") so that an optional content
         * attribute can be appended before the id is written.
         */
        @JvmStatic public fun render(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, isMobileClient:Boolean, devMode:Boolean, csrf:String?) {
            jteOutput.writeContent("\n<!DOCTYPE html>\n<html>\n<head>\n    <meta charset=\"UTF-8\"/>\n    <link rel=\"icon\" href=\"/toro/www/favicon.png\" type=\"image/png\">\n    <link rel=\"stylesheet\" href=\"/just-client-libs/bundles/just-client-libs.bundle.css\"/>\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\n    <meta name=\"csrf-token\"")
            val __jte_html_attribute_0 = csrf
            // The content attribute, including its leading space and quotes, is written only when
            // TemplateUtils.isAttributeRendered accepts the value; otherwise the tag keeps just
            // its name and id.
            if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
                    jteOutput.writeContent(" content=\"")
                    // Marks the output as inside the content attribute of a meta tag, so
                    // writeUserContent escapes the token for an attribute value.
                    jteOutput.setContext("meta", "content")
                    jteOutput.writeUserContent(__jte_html_attribute_0)
                    // Resets the attribute part of the context before returning to fixed markup,
                    // so later writes are not treated as attribute text.
                    jteOutput.setContext("meta", null)
                    jteOutput.writeContent("\"")
            }
            jteOutput.writeContent(" id=\"csrf\"/>\n    <meta name=\"hide-remember-me\"")
            // The Boolean goes through the same check and is written as its text form, for example
            // content="true".
            val __jte_html_attribute_1 = isMobileClient
            if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
                    jteOutput.writeContent(" content=\"")
                    jteOutput.setContext("meta", "content")
                    jteOutput.writeUserContent(__jte_html_attribute_1)
                    jteOutput.setContext("meta", null)
                    jteOutput.writeContent("\"")
            }
            jteOutput.writeContent(" id=\"hide-remember-me\"/>\n    <title>Just Social</title>\n    ")
            // In development mode, inline script sets the globals that the refresh runtime expects
            // before the dev client and entry modules load, then logs a console notice.
            if (devMode) {
                jteOutput.writeContent("\n        <script type=\"module\">\n            import RefreshRuntime from '/signin/@react-refresh'\n\n            RefreshRuntime.injectIntoGlobalHook(window)\n            window.\$RefreshReg\$ = () => {\n            }\n            window.\$RefreshSig\$ = () => (type) => type\n            window.__vite_plugin_react_preamble_installed__ = true\n        </script>\n        <script type=\"module\" src=\"/signin/@vite/client\"></script>\n        <script type=\"module\" src=\"/signin/src/main.tsx\"></script>\n        <script>\n            console.info(\n                \"⚠️login served from auth-server in dev-mode. You might get errors during page load for wrong mime-types / 404s. \" +\n                \"This is required to allow seamless dev-setup when working on the login-page.\"\n            );\n        </script>\n    ")
            }
            // The built bundle script and stylesheet are written in every mode, so in development
            // mode both the dev scripts and the bundle are requested; the console notice above
            // warns about the errors this can cause.
            jteOutput.writeContent("\n    <script type=\"module\" crossorigin src=\"/signin/assets/main.js\"></script>\n    <link rel=\"stylesheet\" crossorigin href=\"/signin/assets/main.css\">\n    <style>\n        .noscript-page-container {\n            display: flex;\n            flex-direction: column;\n            align-items: center;\n            justify-content: space-around;\n            font-family: Inter, sans-serif;\n            padding: 20vh 0;\n        }\n\n        h1 {\n            padding-top: 40px;\n            font-size: 16px;\n        }\n\n        .side-by-side {\n            display: flex;\n            justify-content: space-between;\n            max-width: 635px;\n        }\n\n        .left, .right {\n            width: 45%;\n        }\n\n        .paul {\n            width: 192px;\n            height: 240px;\n        }\n    </style>\n</head>\n<body>\n")
            // Only a noscript message in two languages and an empty div with id root are written;
            // all visible page content comes from the client bundle.
            jteOutput.writeContent("\n<noscript>\n    <div class=\"noscript-page-container\">\n        <img class=\"paul\" src=\"/auth/images/paul-fish.svg\" alt=\"paul\">\n        <div class=\"side-by-side\">\n            <div class=\"left\">\n                <h1 lang=\"en\">JavaScript disabled</h1>\n                <p lang=\"en\">JavaScript is disabled in your browser. Please enable it to use this application.</p>\n            </div>\n            <div class=\"right\">\n                <h1 lang=\"de\">JavaScript ausgeschaltet</h1>\n                <p lang=\"de\">In deinem Browser ist JavaScript ausgeschaltet. Bitte aktiviere es, um diese Anwendung zu nutzen.\n                </p>\n            </div>\n        </div>\n    </div>\n</noscript>\n<div id=\"root\"></div>\n</body>\n</html>\n")
        }

        /**
         * Map-based entry point; the keys must match the parameter names exactly.
         */
        @JvmStatic public fun renderMap(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, params:Map<String, Any>) {
            // Non-null casts: a missing or null isMobileClient or devMode entry throws at the cast
            // instead of being treated as false.
            val isMobileClient = params.get("isMobileClient") as Boolean
            val devMode = params.get("devMode") as Boolean
            // A nullable cast, so an absent csrf key yields null and the content attribute is
            // simply not written.
            val csrf = params.get("csrf") as String?
            render(jteOutput, jteHtmlInterceptor, isMobileClient, devMode, csrf)
        }
    }
}
