package app.renbero.shared.circle

class CircleDiscoveryOffer(
    scanNonce: ByteArray,
    val advertisedAtMs: Long,
    val memberCount: Int,
    val publicLabel: String,
    val enrollmentBundle: String
) {
    /**
     * Copied on the way in and on the way out, so a caller's array can never change the stored
     * nonce.
     */
    private val nonceBytes = scanNonce.copyOf()

    init {
        require(nonceBytes.size == 16)
        require(advertisedAtMs >= 0)
        require(memberCount in 1..20)
        require(validPublicLabel(publicLabel))
        require(enrollmentBundle.encodeToByteArray().size in 1..4096)
        require(CircleEnrollmentQrCodec.decode(enrollmentBundle) != null)
    }

    fun copyScanNonce(): ByteArray = nonceBytes.copyOf()
}
