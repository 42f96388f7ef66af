/*
 * Converts trust control messages to and from a fixed-length binary layout and builds the bytes
 * that get signed. encodeUnsigned writes every field except the signature, in order, into a buffer
 * of exactly UNSIGNED_BYTES through Writer. encode appends the signature to those bytes, while
 * signingInput puts a domain label in front of them instead. decode reads the same fields in the
 * same order with Reader, so both must change together, and it returns null rather than throwing
 * on malformed input.
 */
package app.renbero.shared.trust

internal object TrustControlCodec {
    private const val MAGIC_1 = 0x54
    private const val MAGIC_2 = 0x43
    private const val VERSION = 1

    /**
     * Only the signing input starts with this NUL-terminated label; the encoded form starts
     * directly with the magic bytes.
     */
    private val SIGNING_DOMAIN = "RenbeRo trust control v1\u0000".encodeToByteArray()
    /**
     * Must equal the total width of the fields encodeUnsigned writes, or encoding throws when the
     * buffer is not filled exactly.
     */
    private const val UNSIGNED_BYTES = 231
    // Unsigned payload followed by a 64-byte signature.
    const val ENCODED_BYTES = UNSIGNED_BYTES + TrustControlMessage.SIGNATURE_BYTES

    /**
     * The signature field is left out, so a signature over these bytes covers every other field of
     * the message.
     */
    fun signingInput(message: TrustControlMessage): ByteArray =
        SIGNING_DOMAIN + encodeUnsigned(message)

    /**
     * Only the signature length is checked here; the lengths of the other fields are enforced by
     * the fixed-size Writer buffer.
     */
    fun encode(message: TrustControlMessage): ByteArray {
        require(message.signature.size == TrustControlMessage.SIGNATURE_BYTES)
        return encodeUnsigned(message) + message.signature
    }

    fun decode(raw: ByteArray): TrustControlMessage? {
        // Rejects truncated or padded input before any parsing starts.
        if (raw.size != ENCODED_BYTES) return null
        return try {
            val reader = Reader(raw)
            // The checks short-circuit, so reading stops at the first header byte that does not
            // match.
            if (reader.u8() != MAGIC_1 || reader.u8() != MAGIC_2 || reader.u8() != VERSION) return null
            val kindCode = reader.u8()
            // An unknown kind or actor code gives null instead of falling back to some default
            // entry.
            val kind = TrustControlKind.entries.firstOrNull { it.code == kindCode } ?: return null
            val actorCode = reader.u8()
            val actor = TrustActorRole.entries.firstOrNull { it.code == actorCode } ?: return null
            val message = TrustControlMessage(
                kind = kind,
                actorRole = actor,
                requestId = reader.bytes(TrustControlMessage.REQUEST_ID_BYTES),
                requesterPeerId = reader.bytes(TrustControlMessage.PEER_ID_BYTES),
                requesterNoisePublicKey = reader.bytes(TrustControlMessage.PUBLIC_KEY_BYTES),
                requesterSigningPublicKey = reader.bytes(TrustControlMessage.PUBLIC_KEY_BYTES),
                recipientPeerId = reader.bytes(TrustControlMessage.PEER_ID_BYTES),
                recipientNoisePublicKey = reader.bytes(TrustControlMessage.PUBLIC_KEY_BYTES),
                recipientSigningPublicKey = reader.bytes(TrustControlMessage.PUBLIC_KEY_BYTES),
                createdAtMs = reader.i64(),
                expiresAtMs = reader.i64(),
                capabilities = run {
                    val bits = reader.u8()
                    // For example, capabilities on bits 0 and 1 give 0b011, so an input byte of
                    // 0b100 fails the check below.
                    val known = TrustCapability.entries.fold(0) { mask, cap -> mask or (1 shl cap.bit) }
                    // Reject bits that do not map to a known capability.
                    if (bits and known.inv() != 0) return null
                    TrustCapability.entries.filterTo(mutableSetOf()) { bits and (1 shl it.bit) != 0 }
                },
                proofMethod = run {
                    val proofCode = reader.u8()
                    // Because run is inline, this return exits decode itself.
                    TrustProofMethod.entries.firstOrNull { it.code == proofCode } ?: return null
                },
                nonce = reader.bytes(TrustControlMessage.NONCE_BYTES),
                transcriptSha256 = reader.bytes(TrustControlMessage.TRANSCRIPT_BYTES),
                signature = reader.bytes(TrustControlMessage.SIGNATURE_BYTES),
            )
            // The whole input must be consumed; given the fixed size, this holds only if the field
            // widths add up to ENCODED_BYTES.
            if (reader.remaining() != 0) null else message
        } catch (_: Exception) {
            // Any exception, such as a failed Reader bounds check or an error while building the
            // message, becomes null.
            null
        }
    }

    private fun encodeUnsigned(message: TrustControlMessage): ByteArray {
        val writer = Writer(ByteArray(UNSIGNED_BYTES))
        writer.u8(MAGIC_1)
        writer.u8(MAGIC_2)
        writer.u8(VERSION)
        writer.u8(message.kind.code)
        writer.u8(message.actorRole.code)
        writer.bytes(message.requestId)
        writer.bytes(message.requesterPeerId)
        writer.bytes(message.requesterNoisePublicKey)
        writer.bytes(message.requesterSigningPublicKey)
        writer.bytes(message.recipientPeerId)
        writer.bytes(message.recipientNoisePublicKey)
        writer.bytes(message.recipientSigningPublicKey)
        writer.i64(message.createdAtMs)
        writer.i64(message.expiresAtMs)
        // The capabilities become a bit mask, and Writer.u8 keeps only its low byte, so any bit
        // above 7 is dropped.
        writer.u8(message.capabilities.fold(0) { bits, cap -> bits or (1 shl cap.bit) })
        writer.u8(message.proofMethod.code)
        writer.bytes(message.nonce)
        writer.bytes(message.transcriptSha256)
        return writer.result()
    }

    private class Writer(private val data: ByteArray) {
        private var offset = 0
        fun u8(value: Int) { data[offset++] = value.toByte() }
        /**
         * Writes big-endian, top byte first; for example, 0x0102 becomes six zero bytes followed
         * by 01 02.
         */
        fun i64(value: Long) { repeat(8) { u8((value ushr (56 - it * 8)).toInt()) } }
        fun bytes(value: ByteArray) { value.copyInto(data, offset); offset += value.size }
        fun result(): ByteArray {
            require(offset == data.size)
            return data
        }
    }

    private class Reader(private val data: ByteArray) {
        private var offset = 0
        fun remaining(): Int = data.size - offset
        fun u8(): Int {
            require(offset < data.size)
            // The mask gives a value from 0 to 255 rather than a signed byte, so 0xF0 reads as
            // 240.
            return data[offset++].toInt().and(0xff)
        }
        fun i64(): Long {
            var result = 0L
            // Mirrors Writer.i64 by building the value from the most significant byte first.
            repeat(8) { result = (result shl 8) or u8().toLong() }
            return result
        }
        fun bytes(count: Int): ByteArray {
            require(count >= 0 && count <= remaining())
            // Returns a copy, so the decoded message does not share the input array.
            return data.copyOfRange(offset, offset + count).also { offset += count }
        }
    }
}
