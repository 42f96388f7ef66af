/*
 * Serializes chat action events into a fixed big-endian binary layout and parses them back. encode
 * and encodeForSigning both go through the private encode, which drives a Writer sized exactly for
 * its output. decode walks a Reader over the same field order and builds an event, whose
 * constructor validates it. It accepts the event only if re-encoding gives identical bytes. The
 * signing input is the unsigned layout behind a domain prefix, and the wire form appends the
 * 64-byte signature after the payload.
 */
package app.renbero.shared.chat

object ChatActionCodec {
    private val MAGIC = byteArrayOf(0x43, 0x4F, 0x41, 0x43)
    private const val VERSION = 1
    /**
     * Header before the payload: 4 magic, 1 version, 1 kind, two 16-byte ids, two 8-byte peer ids,
     * an 8-byte timestamp and a 2-byte payload length, 64 bytes in total.
     */
    private const val FIXED_BYTES = 4 + 1 + 1 + 16 + 16 + 8 + 8 + 8 + 2
    /**
     * Prefixed, trailing NUL included, only to the signing input; the wire encoding never contains
     * these bytes.
     */
    private val SIGNING_DOMAIN = "ChatOffline message action v1\u0000".encodeToByteArray()

    fun encode(event: ChatActionEvent): ByteArray {
        // Only fully signed events go on the wire; the private encode then appends the signature
        // after the payload.
        require(event.signature.size == CHAT_ACTION_SIGNATURE_BYTES) { "signed chat action required" }
        return encode(event, includeSignature = true)
    }

    fun encodeForSigning(event: ChatActionEvent): ByteArray {
        // The signing input must come from an event that has no signature yet, so the signature
        // never covers itself.
        require(event.signature.isEmpty()) { "unsigned chat action required" }
        return SIGNING_DOMAIN + encode(event, includeSignature = false)
    }

    fun decode(raw: ByteArray): ChatActionEvent? = try {
        // A signed message with an empty payload is at least 128 bytes (64 header plus 64
        // signature), so anything shorter, or anything starting with other magic bytes, is
        // rejected before parsing.
        if (raw.size < FIXED_BYTES + CHAT_ACTION_SIGNATURE_BYTES || !raw.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            null
        } else {
            val reader = Reader(raw)
            // Skips the magic already checked above.
            reader.bytes(MAGIC.size)
            if (reader.u8() != VERSION) {
                null
            } else {
                // An unknown kind code makes the whole decode return null.
                val kind = ChatActionKind.fromWire(reader.u8()) ?: return null
                val eventId = reader.bytes(CHAT_ACTION_ID_BYTES)
                val targetMessageId = reader.bytes(CHAT_ACTION_ID_BYTES)
                val actorPeerId = reader.bytes(CHAT_ACTION_PEER_ID_BYTES)
                val recipientPeerId = reader.bytes(CHAT_ACTION_PEER_ID_BYTES)
                val timestampMs = reader.i64()
                val payloadLength = reader.u16()
                // The declared length must fit the payload cap and account for every remaining
                // byte exactly; for example, a length of 10 requires exactly 74 bytes after the
                // length field.
                if (payloadLength > CHAT_ACTION_MAX_PAYLOAD_BYTES ||
                    reader.remaining() != payloadLength + CHAT_ACTION_SIGNATURE_BYTES
                ) {
                    null
                } else {
                    // Constructing the event runs ChatActionValidation, and the catch clauses
                    // below turn its IllegalArgumentException or CharacterCodingException into
                    // null.
                    val event = ChatActionEvent(
                        eventId,
                        targetMessageId,
                        actorPeerId,
                        recipientPeerId,
                        timestampMs,
                        kind,
                        reader.bytes(payloadLength),
                        reader.bytes(CHAT_ACTION_SIGNATURE_BYTES),
                    )
                    // Only accept the canonical encoding of the event.
                    if (reader.isAtEnd() && encode(event).contentEquals(raw)) {
                        event
                    } else {
                        null
                    }
                }
            }
        }
    } catch (_: IllegalArgumentException) {
        null
    } catch (_: IndexOutOfBoundsException) {
        null
    } catch (_: CharacterCodingException) {
        null
    }

    /**
     * Writes fields in the same order decode reads them; the Writer is sized to the exact total,
     * so result() fails if the fields come up short.
     */
    private fun encode(event: ChatActionEvent, includeSignature: Boolean): ByteArray {
        val writer = Writer(FIXED_BYTES + event.payload.size + if (includeSignature) CHAT_ACTION_SIGNATURE_BYTES else 0)
        writer.bytes(MAGIC)
        writer.u8(VERSION)
        writer.u8(event.kind.wire)
        writer.bytes(event.eventId)
        writer.bytes(event.targetMessageId)
        writer.bytes(event.actorPeerId)
        writer.bytes(event.recipientPeerId)
        writer.i64(event.timestampMs)
        // The payload size fits the u16 field because validation caps it at 4096.
        writer.u16(event.payload.size)
        writer.bytes(event.payload)
        if (includeSignature) writer.bytes(event.signature)
        return writer.result()
    }

    /**
     * Fills a preallocated array front to back, most significant byte first; each numeric writer
     * rejects values outside its unsigned range.
     */
    private class Writer(size: Int) {
        private val value = ByteArray(size)
        private var offset = 0
        fun u8(input: Int) {
            require(input in 0..255)
            value[offset++] = input.toByte()
        }
        fun u16(input: Int) {
            require(input in 0..65_535)
            // Example: 300 is written as 0x01 and then 0x2C.
            u8(input ushr 8)
            u8(input and 0xFF)
        }
        fun i64(input: Long) {
            // Negative timestamps are refused, matching Reader.i64, so the top bit of the wire
            // timestamp is always zero.
            require(input >= 0)
            // Emits the byte at shift 56 first, then 48 and so on down to 0.
            repeat(8) { index -> u8(((input ushr (56 - index * 8)) and 0xFF).toInt()) }
        }
        fun bytes(input: ByteArray) {
            input.copyInto(value, offset)
            offset += input.size
        }
        fun result(): ByteArray {
            // Confirms that the precomputed size was filled exactly.
            require(offset == value.size)
            return value
        }
    }

    /**
     * Consumes the input sequentially; each read throws IllegalArgumentException instead of
     * running past the end.
     */
    private class Reader(private val value: ByteArray) {
        private var offset = 0
        fun u8(): Int {
            require(offset < value.size)
            return value[offset++].toInt() and 0xFF
        }
        fun u16(): Int = (u8() shl 8) or u8()
        /**
         * Accumulates eight bytes big-endian; a first byte of 0x80 or more gives a negative value,
         * which is rejected.
         */
        fun i64(): Long = (0 until 8).fold(0L) { result, _ -> (result shl 8) or u8().toLong() }.also {
            require(it >= 0)
        }
        fun bytes(count: Int): ByteArray {
            require(count >= 0 && offset + count <= value.size)
            return value.copyOfRange(offset, offset + count).also { offset += count }
        }
        fun remaining(): Int = value.size - offset
        fun isAtEnd(): Boolean = offset == value.size
    }
}
