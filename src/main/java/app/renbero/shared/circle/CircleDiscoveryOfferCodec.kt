/*
 * Converts discovery offers to and from a byte layout: a four-byte magic, the nonce, the timestamp
 * as eight big-endian bytes, one byte each for member count and label length, a two-byte bundle
 * length, then label and bundle. Decoding rebuilds the offer through its constructor and
 * re-encodes it to reject non-canonical input.
 */
package app.renbero.shared.circle

object CircleDiscoveryOfferCodec {
    fun encode(value: CircleDiscoveryOffer): ByteArray {
        val label = value.publicLabel.encodeToByteArray()
        val bundle = value.enrollmentBundle.encodeToByteArray()
        return CircleDiscoveryWriter()
            .apply {
                bytes(MAGIC)
                bytes(value.copyScanNonce())
                i64(value.advertisedAtMs)
                u8(value.memberCount)
                // The writer throws here if the label exceeds 255 bytes.
                u8(label.size)
                u16(bundle.size)
                bytes(label)
                bytes(bundle)
            }
            .result()
    }

    /**
     * Any exception from reading, UTF-8 decoding or the offer's checks becomes null through
     * runCatching.
     */
    fun decode(raw: ByteArray): CircleDiscoveryOffer? = runCatching {
        val reader = CircleDiscoveryReader(raw)
        if (!reader.bytes(MAGIC.size).contentEquals(MAGIC)) return null
        val nonce = reader.bytes(CIRCLE_DISCOVERY_NONCE_BYTES)
        val advertised = reader.i64()
        val members = reader.u8()
        val labelSize = reader.u8()
        val bundleSize = reader.u16()
        val label = reader.bytes(labelSize).decodeToString(throwOnInvalidSequence = true)
        val bundle = reader.bytes(bundleSize).decodeToString(throwOnInvalidSequence = true)
        if (!reader.isAtEnd) return null
        val value = CircleDiscoveryOffer(nonce, advertised, members, label, bundle)
        // Only the canonical encoding is accepted.
        value.takeIf { encode(it).contentEquals(raw) }
    }.getOrNull()

    private val MAGIC = byteArrayOf('C'.code.toByte(), 'D'.code.toByte(), 'O'.code.toByte(), 1)
}
