/*
 * Holds a validated discovery offer; construction fails with IllegalArgumentException unless every
 * field fits the limits the offer codec relies on.
 */
package app.renbero.shared.circle

class CircleDiscoveryOffer(
    scanNonce: ByteArray,
    val advertisedAtMs: Long,
    val memberCount: Int,
    val publicLabel: String,
    val enrollmentBundle: String
) {
    /**
     * Copied in and out so callers cannot alter the nonce after validation.
     */
    private val nonceBytes = scanNonce.copyOf()

    init {
        require(nonceBytes.size == CIRCLE_DISCOVERY_NONCE_BYTES)
        require(advertisedAtMs >= 0)
        require(memberCount in 1..CIRCLE_MAX_MEMBERS)
        require(validPublicLabel(publicLabel))
        require(enrollmentBundle.encodeToByteArray().size in 1..CIRCLE_DISCOVERY_MAX_BUNDLE_BYTES)
        require(CircleEnrollmentQrCodec.decode(enrollmentBundle) != null)
    }

    fun copyScanNonce(): ByteArray = nonceBytes.copyOf()
}
