/*
 * Outcome of a TOTP code check, each with a readable message.
 */
package de.braretix.authorization.totp

enum class TOTPCheckResult(val message: String) {
    OK("The TOTP code is correct"),
    MISSING_CODE("No TOTP code was given"),
    NO_DEVICE_REGISTERED("No TOTP device is registered"),
    WRONG_CODE("The TOTP code is wrong"),
}
