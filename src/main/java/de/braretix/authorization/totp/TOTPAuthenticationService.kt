/*
 * Manages each profile's TOTP device and checks codes against it. The secret is stored only in
 * encrypted form through textEncryptor and is decrypted whenever a QR code, a secret DTO or a
 * verification needs it. getOrCreateNewDeviceIntern writes a new or reset device and returns the
 * plain secret with a QR image, and a later correct code marks that device confirmed. Whether MFA
 * is required and whether a device is reported both depend on that confirmed flag, while reading
 * and deleting go through PermissionConnector checks.
 */
package de.braretix.authorization.totp

import com.atlassian.onetime.core.TOTP
import com.atlassian.onetime.model.EmailAddress
import com.atlassian.onetime.model.Issuer
import com.atlassian.onetime.model.TOTPSecret
import com.atlassian.onetime.service.DefaultTOTPService
import com.atlassian.onetime.service.RandomSecretProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.client.j2se.MatrixToImageWriter
import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.connector.PermissionConnector
import de.braretix.authorization.controller.TOTPDeviceDto
import de.braretix.authorization.controller.TOTPSecretDto
import de.braretix.authorization.controller.UnauthorizedException
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.JustUserDetailService
import de.braretix.authorization.settings.SettingsService
import de.braretix.authorization.settings.TenantSettings
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.security.crypto.encrypt.Encryptors
import org.springframework.security.crypto.encrypt.TextEncryptor
import org.springframework.stereotype.Service
import java.io.ByteArrayOutputStream
import java.net.URI
import java.time.Instant
import kotlin.io.encoding.Base64

@Service
class TOTPAuthenticationService(
    private val userService: JustUserDetailService,
    private val settingsService: SettingsService,
    private val totpDeviceRepository: TOTPDeviceRepository,
    private val permissionConnector: PermissionConnector,
    @Value("\${just.auth.mfaEncryptionPassword}") mfaEncryptionPassword: String,
    @Value("\${just.common.system.domainprefix}") private val systemDomainPrefix: String,
) {
    /**
     * Encryptors.delux derives its AES key from the configured password and this fixed salt, so
     * changing either one leaves every stored secret undecryptable; the salt must be hex-encoded.
     */
    val textEncryptor: TextEncryptor =
        Encryptors.delux(mfaEncryptionPassword, TEXT_ENCRYPTOR_SALT)

    fun userHasConfirmedTOTPDevice(username: String): Boolean {
        val profileId = userService.loadUserByUsername(username).profileId
        // A missing device and an unconfirmed device both give false.
        return totpDeviceRepository.findTOTPDeviceByProfileId(profileId)?.confirmed ?: false
    }

    fun userHasConfirmedTOTPDevice(profileId: ProfileId): Boolean {
        return totpDeviceRepository.findTOTPDeviceByProfileId(profileId)?.confirmed ?: false
    }

    fun createNewDevice(): TOTPSecretDto {
        val currentlyLoggedInUser: JustUser = userService.loadUserCurrentlyAuthenticated()
        // This always generates a fresh secret, so calling it for a user who has a confirmed
        // device resets that device to unconfirmed.
        return getOrCreateNewDeviceIntern(currentlyLoggedInUser, true)
    }

    fun getOrCreateNewDevice(username: String, generateNewSecret: Boolean = true): TOTPSecretDto {
        val user = userService.loadUserByUsername(username)
        return getOrCreateNewDeviceIntern(user, generateNewSecret)
    }

    private fun getOrCreateNewDeviceIntern(
        user: JustUser,
        generateNewSecret: Boolean
    ): TOTPSecretDto {
        // The lookup returns one nullable device per profile, so a new secret replaces the old one
        // instead of adding a second device.
        var device = totpDeviceRepository.findTOTPDeviceByProfileId(user.profileId)

        if (device == null) {
            // Only the profile and the secret are passed; confirmed and createdAt take
            // TOTPDevice's default values.
            device = TOTPDevice(
                profileId = user.profileId,
                encryptedSecret = textEncryptor.encrypt(RandomSecretProvider.generateSecret().base32Encoded),
            )
        } else if (generateNewSecret) {
            // A reset clears confirmed and moves createdAt to now, so isMFARequired and
            // findConfirmedTOTPDevice ignore the device until a correct code for the new secret
            // arrives.
            device = device.copy(
                encryptedSecret = textEncryptor.encrypt(RandomSecretProvider.generateSecret().base32Encoded),
                confirmed = false,
                createdAt = Instant.now()
            )
        }

        // This also runs when generateNewSecret is false and the existing device is unchanged, and
        // writes it back as it is.
        totpDeviceRepository.upsertDevice(device)

        // Returns the plain Base32 secret for manual entry, together with the QR code as
        // Base64-encoded PNG.
        return TOTPSecretDto(textEncryptor.decrypt(device.encryptedSecret), generateQRCode(device, user.username))
    }

    fun checkTOTPCodeAndConfirmDevice(code: String, authContext: JustAuthorizationContext): Boolean {
        // Every non-OK result collapses into false here.
        return TOTPCheckResult.OK == checkTOTPCodeAndConfirmDevice(code, authContext.profileId)
    }

    fun checkTOTPCodeAndConfirmDevice(totpAuthentication: TOTPAuthentication) {
        val code = totpAuthentication.code
        // A null or blank code fails before any user or device lookup, with the MISSING_CODE
        // message.
        if (code.isNullOrBlank()) throw TOTPAuthenticationException(TOTPCheckResult.MISSING_CODE.message)
        val user = userService.loadUserByUsername(totpAuthentication.name)
        val result = checkTOTPCodeAndConfirmDevice(code, user.profileId)
        if (result != TOTPCheckResult.OK) throw TOTPAuthenticationException(result.message)
    }

    /**
     * A correct code confirms an unconfirmed device, so the first successful check after
     * createNewDevice or a reset also completes setup; the possible results are
     * NO_DEVICE_REGISTERED, WRONG_CODE and OK.
     */
    fun checkTOTPCodeAndConfirmDevice(code: String, profileId: ProfileId): TOTPCheckResult {

        val device = totpDeviceRepository.findTOTPDeviceByProfileId(profileId) ?: run {
            LOG.debug("no totp device for profileId {}", profileId)
            return TOTPCheckResult.NO_DEVICE_REGISTERED
        }

        val isCodeCorrect = verifyCode(device, code)

        return if (isCodeCorrect) {

            if (!device.confirmed) totpDeviceRepository.setTOTPDeviceConfirmed(device.id)

            TOTPCheckResult.OK
        } else {
            LOG.debug("wrong totp code for profileId {}", profileId)
            TOTPCheckResult.WRONG_CODE
        }
    }

    @Throws(UnauthorizedException::class)
    fun findConfirmedTOTPDevice(profileId: ProfileId, authContext: JustAuthorizationContext): List<TOTPDeviceDto> {

        // Users may read their own device. Reading another profile's device needs mayManage on the
        // caller's tenant and on that profile, and tenantId must then be non-null or !! throws.
        if (profileId != authContext.profileId) {
            permissionConnector.requireMayManage(authContext.tenantId!!, authContext.profileId)
            permissionConnector.requireMayManage(profileId, authContext.profileId)
        }

        val totpDevice = totpDeviceRepository.findTOTPDeviceByProfileId(id = profileId)

        // An unconfirmed device, for example one just reset by getOrCreateNewDevice, is reported
        // the same way as no device at all.
        return if (totpDevice == null || !totpDevice.confirmed) {
            emptyList()
        } else {
            listOf(TOTPDeviceDto(id = totpDevice.id, createdAt = totpDevice.createdAt))
        }
    }

    private fun generateQRCode(device: TOTPDevice, username: String): String {
        val domain = URI(systemDomainPrefix).host

        val totp = DefaultTOTPService()

        val totpUrl =
            totp.generateTOTPUrl(
                TOTPSecret.fromBase32EncodedString(textEncryptor.decrypt(device.encryptedSecret)),
                EmailAddress(username),
                Issuer(domain!!)
            )


        // The TOTP URL becomes an 800 by 800 QR matrix, which is then written to PNG bytes in
        // memory.
        val matrix = MultiFormatWriter().encode(totpUrl.toString(), BarcodeFormat.QR_CODE, 800, 800)

        val byteArrayOutputStream = ByteArrayOutputStream()
        MatrixToImageWriter.writeToStream(matrix, "png", byteArrayOutputStream)

        return Base64.encode(byteArrayOutputStream.toByteArray())
    }

    fun verifyCode(device: TOTPDevice, code: String): Boolean {

        // The stored secret is decrypted on every call; the time step and the tolerance are
        // whatever DefaultTOTPService uses by default.
        val totp = DefaultTOTPService()

        val success =
            totp.verify(
                TOTP(code),
                TOTPSecret.fromBase32EncodedString(textEncryptor.decrypt(device.encryptedSecret))
            )

        return success.isSuccess()
    }

    /**
     * A confirmed device forces MFA whatever the tenant says. Otherwise the tenant's mfaMandatory
     * setting decides, falling back to MFA_MANDATORY_DEFAULT when the user has no tenant or no
     * settings are found.
     */
    fun isMFARequired(user: JustUser): Boolean {
        val currentActiveDevice = totpDeviceRepository.findTOTPDeviceByProfileId(user.profileId)
        if(currentActiveDevice != null && currentActiveDevice.confirmed)
            return true
        if(user.tenantId == null)
            return TenantSettings.MFA_MANDATORY_DEFAULT
        return (settingsService.find(user.tenantId))
            ?.mfaMandatory ?: TenantSettings.MFA_MANDATORY_DEFAULT
    }

    @Throws(UnauthorizedException::class)
    fun deleteTOTPDevice(profileId: ProfileId, authContext: JustAuthorizationContext) {
        // Deleting needs mayManage on the caller's tenant even when the profile is the caller's own,
        // unlike reading; another profile also needs mayManage on that profile. A null tenantId
        // throws at !!.
        permissionConnector.requireMayManage(authContext.tenantId!!, authContext.profileId)
        if (profileId != authContext.profileId) {
            permissionConnector.requireMayManage(profileId, authContext.profileId)
        }
        // Deletes whatever device exists, whether confirmed or not.
        totpDeviceRepository.deleteTOTPDeviceByProfileId(profileId)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(TOTPAuthenticationService::class.java)
        private const val TEXT_ENCRYPTOR_SALT = "5ab5ea80dcb641d373626bc8671e5006"
    }
}
