/*
 * Frames signed circle objects for transport with a 6-byte header: magic 'C' 'T', version, kind
 * tag and a big-endian body length. Both building and parsing an envelope go through isCanonical.
 * isCanonical decodes the body with the codec for its kind and re-encodes it.
 */
package app.renbero.shared.circle

object CircleTransportCodec {
    private const val MAGIC_1 = 'C'.code
    private const val MAGIC_2 = 'T'.code
    private const val VERSION = 1
    private const val HEADER_BYTES = 6
    /**
     * Together with the header, a framed message is at most 12288 bytes.
     */
    const val MAX_OBJECT_BYTES = 12282

    /**
     * Returns null instead of throwing when the bytes are empty, oversized or not canonical for
     * the kind.
     */
    fun create(kind: CircleTransportKind, objectBytes: ByteArray): CircleTransportEnvelope? =
        objectBytes.takeIf { isCanonical(kind, it) }?.let { CircleTransportEnvelope(kind, it) }

    /**
     * The body is checked again, so an envelope that was not built through create still cannot be
     * framed.
     */
    fun encode(envelope: CircleTransportEnvelope): ByteArray {
        val body = envelope.copyObjectBytes()
        if (!isCanonical(envelope.kind, body)) {
            throw IllegalArgumentException("canonical signed Circle object required")
        }
        return ByteArray(HEADER_BYTES + body.size).also { output ->
            output[0] = MAGIC_1.toByte(); output[1] = MAGIC_2.toByte()
            output[2] = VERSION.toByte(); output[3] = envelope.kind.wire.toByte()
            // The length goes in high byte first. A 300-byte body writes 1 and then 44.
            output[4] = (body.size ushr 8).toByte(); output[5] = body.size.toByte()
            body.copyInto(output, HEADER_BYTES)
        }
    }

    fun decode(raw: ByteArray): CircleTransportEnvelope? {
        // The total size is checked before any header byte is read.
        if (raw.size < HEADER_BYTES || raw.size > HEADER_BYTES + MAX_OBJECT_BYTES) return null
        if (
            raw[0].toInt() and 0xff != MAGIC_1 || raw[1].toInt() and 0xff != MAGIC_2 ||
            raw[2].toInt() and 0xff != VERSION
        ) return null
        val kind = CircleTransportKind.fromWire(raw[3].toInt() and 0xff) ?: return null
        val size = ((raw[4].toInt() and 0xff) shl 8) or (raw[5].toInt() and 0xff)
        // A zero length is rejected. So is any mismatch with the actual byte count, which covers
        // both truncated and trailing data.
        if (size !in 1..MAX_OBJECT_BYTES || raw.size != HEADER_BYTES + size) return null
        return create(kind, raw.copyOfRange(HEADER_BYTES, raw.size))
    }

    /**
     * An object passes only if its kind's codec decodes it and re-encodes it to exactly the same
     * bytes. Any other encoding of the same value is therefore rejected.
     */
    private fun isCanonical(kind: CircleTransportKind, raw: ByteArray): Boolean {
        if (raw.isEmpty() || raw.size > MAX_OBJECT_BYTES) return false
        return when (kind) {
            CircleTransportKind.MANIFEST -> CircleManifestCodec.decode(raw)?.let {
                CircleManifestCodec.encode(it).contentEquals(raw)
            } == true
            CircleTransportKind.EPOCH_KEY -> CircleEpochKeyEnvelopeCodec.decode(raw)?.let {
                CircleEpochKeyEnvelopeCodec.encode(it).contentEquals(raw)
            } == true
            CircleTransportKind.INDEX_ENVELOPE -> CircleIndexEnvelopeCodec.decode(raw)?.let {
                CircleIndexEnvelopeCodec.encode(it).contentEquals(raw)
            } == true
            CircleTransportKind.INVITE -> CircleInviteCodec.decode(raw)?.let {
                CircleInviteCodec.encode(it).contentEquals(raw)
            } == true
            CircleTransportKind.JOIN_REQUEST -> CircleJoinRequestCodec.decode(raw)?.let {
                CircleJoinRequestCodec.encode(it).contentEquals(raw)
            } == true
            CircleTransportKind.JOIN_RECEIPT -> CircleJoinReceiptCodec.decode(raw)?.let {
                CircleJoinReceiptCodec.encode(it).contentEquals(raw)
            } == true
            CircleTransportKind.CONTENT_ENVELOPE -> CircleContentEnvelopeCodec.decode(raw)?.let {
                CircleContentEnvelopeCodec.encode(it).contentEquals(raw)
            } == true
            CircleTransportKind.EPOCH_KEY_REQUEST -> CircleEpochKeyRequestCodec.decode(raw)?.let {
                CircleEpochKeyRequestCodec.encode(it).contentEquals(raw)
            } == true
        }
    }
}
