/*
 * Defines a device certificate that binds a device's signing and Noise public keys to a root
 * identity, with field sizes and lifetime checked on construction, plus size constants and a
 * six-digit pairing confirmation code.
 */
package app.renbero.shared.trust

data class DelegatedDeviceCertificate(
    val serial: DeviceSerial,
    val rootIdentityId: ByteArray,
    val deviceSigningPublicKey: ByteArray,
    val deviceNoisePublicKey: ByteArray,
    val issuedAtMs: Long,
    val expiresAtMs: Long,
    val permissions: Set<DevicePermission>,
    val signature: ByteArray,
) {
    init {
        require(rootIdentityId.size == ROOT_ID_BYTES) { "invalid root identity id" }
        require(deviceSigningPublicKey.size == DEVICE_PUBLIC_KEY_BYTES) { "invalid signing key" }
        require(deviceNoisePublicKey.size == DEVICE_PUBLIC_KEY_BYTES) { "invalid Noise key" }
        // Expiry must come strictly after issue, so equal timestamps are rejected, and the span
        // may not exceed MAX_CERTIFICATE_LIFETIME_MS.
        require(issuedAtMs >= 0 && expiresAtMs > issuedAtMs) { "invalid certificate lifetime" }
        require(expiresAtMs - issuedAtMs <= MAX_CERTIFICATE_LIFETIME_MS) { "certificate lifetime too long" }
        require(permissions.isNotEmpty()) { "device must have at least one permission" }
        // The signature is either absent (empty) or exactly 64 bytes.
        require(signature.isEmpty() || signature.size == DEVICE_CERT_SIGNATURE_BYTES) { "invalid signature" }
    }

    companion object {
        /**
         * This is 366 days in milliseconds: 366 × 86,400,000 = 31,622,400,000, which only fits in
         * Long arithmetic.
         */
        const val MAX_CERTIFICATE_LIFETIME_MS: Long = 366L * 24L * 60L * 60L * 1_000L
    }
}

const val DEVICE_SERIAL_BYTES = 16
const val ROOT_ID_BYTES = 32
const val DEVICE_PUBLIC_KEY_BYTES = 32
const val DEVICE_CERT_SIGNATURE_BYTES = 64

/**
 * Six-digit confirmation code derived from the first three bytes of the pairing transcript hash.
 * The numeric string is for display/comparison only.
 */
fun pairingSas(transcriptSha256: ByteArray): String {
    require(transcriptSha256.size == 32) { "pairing transcript hash must be SHA-256" }
    // Masking with 0xff stops sign extension, so bytes 0x01, 0x02, 0x03 give 66,051.
    val value = ((transcriptSha256[0].toInt() and 0xff) shl 16) or
        ((transcriptSha256[1].toInt() and 0xff) shl 8) or (transcriptSha256[2].toInt() and 0xff)
    // The 24-bit value can reach 16,777,215, so the modulo folds it into six digits, and padding
    // keeps leading zeros: 66,051 becomes "066051".
    return (value % 1_000_000).toString().padStart(6, '0')
}
