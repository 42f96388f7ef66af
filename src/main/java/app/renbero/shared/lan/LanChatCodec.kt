/*
 * Builds and parses the binary form of LAN chat messages: a fixed header, an optional
 * length-prefixed payload for every type except Ack, and a trailing signature. encodeForSigning
 * produces the bytes the sender signs: a fixed domain prefix followed by the header and payload,
 * with no signature. encode produces the wire bytes of a message that already carries its
 * signature. decode parses the wire bytes, rebuilds the message through its validating
 * constructor, then encodes it again and accepts the input only if those bytes match it exactly.
 */
package app.renbero.shared.lan

/** Self-delimiting canonical codec; decode(encode(x)) must be byte-identical. */
internal object LanChatCodec {
    private val MAGIC = byteArrayOf('C'.code.toByte(), 'O'.code.toByte(), 'C'.code.toByte(), 'H'.code.toByte())
    private const val VERSION = 1
    private const val TEXT = 1
    private const val ACK = 2
    private const val ACTION = 3
    private const val STRUCTURED_TEXT = 4
    /**
     * 46 bytes in total: 4 magic, 1 version, 1 type, then 16+8+8+8 for message id, sender,
     * recipient and timestamp; Writer.result throws if the written fields do not fill exactly this
     * size plus payload and signature.
     */
    private const val COMMON_BYTES = 4 + 1 + 1 + 16 + 8 + 8 + 8
    /**
     * Added only to the bytes passed to the signer and never written on the wire, so signed bytes
     * always differ from transmitted bytes.
     */
    private val SIGNING_DOMAIN =
        "ChatOffline LAN direct chat v1\u0000".encodeToByteArray()
    private const val LAN_CHAT_MAX_ACTION_BYTES = 4256

    fun encode(message: LanChatMessage): ByteArray {
        // The wire form always ends with a full-length signature, so an unsigned message cannot be
        // encoded for sending.
        require(message.signature.size == LAN_CHAT_SIGNATURE_BYTES) { "signed LAN chat message required" }
        return encode(message, includeSignature = true)
    }

    /** Canonical bytes covered by the sender's signature. */
    fun encodeForSigning(message: LanChatMessage): ByteArray {
        // Signing covers the unsigned form, so a message that already holds a signature is
        // rejected here rather than having its signature silently left out.
        require(message.signature.isEmpty()) { "unsigned LAN chat message required" }
        return SIGNING_DOMAIN + encode(message, includeSignature = false)
    }

    private fun encode(message: LanChatMessage, includeSignature: Boolean): ByteArray {
        val payload = when (message) {
            is LanChatMessage.Text -> message.text.encodeToByteArray()
            is LanChatMessage.Action -> message.encodedAction
            is LanChatMessage.StructuredText -> message.encodedText
            is LanChatMessage.Ack -> null
        }
        // A payload adds a 2-byte length plus its bytes, so Text "hi" adds 4 bytes; Ack has no
        // payload and adds no length field at all.
        val payloadSize = payload?.let { 2 + it.size } ?: 0
        val signatureSize = if (includeSignature) LAN_CHAT_SIGNATURE_BYTES else 0
        // The buffer is sized up front, so any field whose length differs from the assumed sizes
        // makes result() throw instead of returning a short or padded array.
        val writer = Writer(COMMON_BYTES + payloadSize + signatureSize)
        writer.bytes(MAGIC); writer.u8(VERSION)
        writer.u8(when (message) {
            is LanChatMessage.Text -> TEXT
            is LanChatMessage.Ack -> ACK
            is LanChatMessage.Action -> ACTION
            is LanChatMessage.StructuredText -> STRUCTURED_TEXT
        })
        writer.bytes(message.messageId); writer.bytes(message.senderPeerId)
        writer.bytes(message.recipientPeerId); writer.i64(message.timestampMs)
        payload?.let {
            writer.u16(it.size)
            writer.bytes(it)
        }
        if (includeSignature) writer.bytes(message.signature)
        return writer.result()
    }

    /** Returns null for malformed, overlong, truncated, or trailing input. */
    fun decode(raw: ByteArray): LanChatMessage? = try {
        // The shortest valid input is an Ack, which is the header plus the signature; anything
        // shorter, or anything not starting with the magic, is rejected before parsing.
        if (raw.size < COMMON_BYTES + LAN_CHAT_SIGNATURE_BYTES || !raw.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            null
        } else {
            val reader = Reader(raw); reader.bytes(MAGIC.size)
            if (reader.u8() != VERSION) return null
            val type = reader.u8(); val id = reader.bytes(LAN_CHAT_MESSAGE_ID_BYTES)
            val sender = reader.bytes(LAN_CHAT_PEER_ID_BYTES); val recipient = reader.bytes(LAN_CHAT_PEER_ID_BYTES)
            val timestamp = reader.i64()
            val message = when (type) {
                TEXT -> {
                    val length = reader.u16()
                    // The length must be 1 up to the text limit, and exactly length plus the
                    // signature bytes must remain, so truncated or trailing data fails here. For
                    // example, length 5 needs exactly 5 + LAN_CHAT_SIGNATURE_BYTES bytes left.
                    if (length !in 1..LAN_CHAT_MAX_TEXT_BYTES || reader.remaining() != length + LAN_CHAT_SIGNATURE_BYTES) return null
                    // Invalid UTF-8 throws CharacterCodingException, which decode turns into null,
                    // instead of being replaced with substitute characters.
                    val text = reader.bytes(length).decodeToString(throwOnInvalidSequence = true)
                    LanChatMessage.Text(id, sender, recipient, timestamp, text, reader.bytes(LAN_CHAT_SIGNATURE_BYTES))
                }
                ACK -> {
                    if (reader.remaining() != LAN_CHAT_SIGNATURE_BYTES) return null
                    LanChatMessage.Ack(id, sender, recipient, timestamp, reader.bytes(LAN_CHAT_SIGNATURE_BYTES))
                }
                ACTION -> {
                    val length = reader.u16()
                    if (length !in 1..LAN_CHAT_MAX_ACTION_BYTES || reader.remaining() != length + LAN_CHAT_SIGNATURE_BYTES) return null
                    LanChatMessage.Action(id, sender, recipient, timestamp, reader.bytes(length), reader.bytes(LAN_CHAT_SIGNATURE_BYTES))
                }
                STRUCTURED_TEXT -> {
                    val length = reader.u16()
                    if (length !in 1..LAN_CHAT_MAX_TEXT_BYTES || reader.remaining() != length + LAN_CHAT_SIGNATURE_BYTES) return null
                    LanChatMessage.StructuredText(
                        id,
                        sender,
                        recipient,
                        timestamp,
                        reader.bytes(length),
                        reader.bytes(LAN_CHAT_SIGNATURE_BYTES)
                    )
                }
                else -> return null
            }
            // Encoding the parsed message again and comparing it to the input means that only the
            // single canonical byte form of a message is accepted.
            if (!reader.isAtEnd() || !encode(message).contentEquals(raw)) null else message
        }
    } catch (_: IllegalArgumentException) {
        // require failures in Reader and in the message constructors, such as a wrong id size or a
        // mismatched action, come out as null rather than as exceptions.
        null
    } catch (_: IndexOutOfBoundsException) {
        null
    } catch (_: CharacterCodingException) {
        null
    }

    private class Writer(size: Int) {
        private val value = ByteArray(size); private var offset = 0
        fun u8(input: Int) { require(input in 0..255); value[offset++] = input.toByte() }
        fun u16(input: Int) { require(input in 0..0xFFFF); u8(input ushr 8); u8(input and 0xFF) }
        /**
         * Negative timestamps are refused, so the top bit of the 8-byte big-endian value is always
         * 0.
         */
        fun i64(input: Long) { require(input >= 0L); repeat(8) { u8((input ushr (56 - it * 8)).toInt() and 255) } }
        fun bytes(input: ByteArray) { input.copyInto(value, offset); offset += input.size }
        fun result(): ByteArray { require(offset == value.size); return value }
    }

    private class Reader(private val value: ByteArray) {
        private var offset = 0
        /**
         * Reading past the end throws IllegalArgumentException, which decode catches, rather than
         * an array index error.
         */
        fun u8(): Int { require(offset < value.size); return value[offset++].toInt() and 255 }
        fun u16() = (u8() shl 8) or u8()
        /**
         * Eight bytes are read big-endian; a value with the top bit set comes out negative and is
         * rejected, matching Writer.i64.
         */
        fun i64(): Long { var result = 0L; repeat(8) { result = (result shl 8) or u8().toLong() }; require(result >= 0); return result }
        /**
         * Returns a copy of the bytes, so each message owns its own arrays instead of sharing the
         * input buffer.
         */
        fun bytes(count: Int): ByteArray { require(count >= 0 && offset + count <= value.size); return value.copyOfRange(offset, offset + count).also { offset += count } }
        fun remaining() = value.size - offset
        fun isAtEnd() = offset == value.size
    }
}
