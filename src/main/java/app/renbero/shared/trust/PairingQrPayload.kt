/*
 * Holds the fields a pairing QR code carries and rejects any invalid combination at construction,
 * so every instance has a fixed-size challenge and keys, a lifetime of at most five minutes, both
 * mandatory capabilities and a bounded single-line display name.
 */
package app.renbero.shared.trust

public data class PairingQrPayload(
    public val challenge: ByteArray,
    public val deviceSerial: DeviceSerial,
    public val deviceSigningPublicKey: ByteArray,
    public val deviceNoisePublicKey: ByteArray,
    public val platform: PairingPlatform,
    public val createdAtMs: Long,
    public val expiresAtMs: Long,
    public val capabilities: Set<PairingCapability>,
    public val displayName: String,
) {
    init {
        require(challenge.size == 16) { "invalid pairing challenge" }
        require(deviceSigningPublicKey.size == DEVICE_PUBLIC_KEY_BYTES) { "invalid signing key" }
        require(deviceNoisePublicKey.size == DEVICE_PUBLIC_KEY_BYTES) { "invalid Noise key" }
        require(createdAtMs >= 0 && expiresAtMs > createdAtMs) { "invalid pairing lifetime" }
        require(expiresAtMs - createdAtMs <= MAX_LIFETIME_MS) { "pairing lifetime too long" }
        require(PairingCapability.TEXT in capabilities) { "text capability is mandatory" }
        require(PairingCapability.DELEGATED_DEVICE in capabilities) {
            "delegated-device capability is mandatory"
        }
        requireSafeDisplayName(displayName)
    }

    public companion object {
        public const val MAX_LIFETIME_MS: Long = 5 * 60_000L
        public const val MAX_DISPLAY_NAME_BYTES: Int = 64

        internal fun requireSafeDisplayName(value: String) {
            val bytes = value.encodeToByteArray()
            // The limit counts UTF-8 bytes, not characters: 64 ASCII characters pass, but 22
            // three-byte characters (66 bytes) fail, as does any leading or trailing whitespace.
            require(value == value.trim() && bytes.size in 1..MAX_DISPLAY_NAME_BYTES) {
                "invalid display name"
            }
            // Rejects every character below space, which covers NUL, CR and LF.
            require(value.all { it != '\u0000' && it != '\n' && it != '\r' && it >= ' ' }) {
                "invalid display name"
            }
        }
    }
}
