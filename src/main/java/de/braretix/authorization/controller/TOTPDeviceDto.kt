package de.braretix.authorization.controller

import java.time.Instant
import java.util.UUID

/**
 * A registered device as listed, without its secret.
 */
data class TOTPDeviceDto(val id: UUID, val createdAt: Instant)

/**
 * The Base32 secret for typing in by hand, and the QR code as Base64 PNG for an authenticator app.
 */
data class TOTPSecretDto(val decryptedSecret: String, val qrCode: String)
