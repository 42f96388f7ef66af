/*
 * Turns a StructuredChatText into a compact binary payload and parses it back. The payload has a
 * magic prefix, a version byte, flag bits, an optional reply id and then length-prefixed UTF-8
 * text. decode checks each field and then re-encodes what it built. It keeps the result only if
 * those bytes equal the input, so the writer and the reader must follow one layout and one size
 * cap. A separate helper builds a plain text form that puts the first line of a reply preview in
 * front of the text as a quoted line.
 */
package app.renbero.shared.chat

import java.nio.charset.CharacterCodingException

object StructuredChatTextCodec {
    const val MAX_PAYLOAD_BYTES = 4096
    const val MAX_LEGACY_TEXT_BYTES = MAX_PAYLOAD_BYTES
    const val MESSAGE_ID_BYTES = 8
    private const val VERSION = 1
    private const val REPLY_FLAG = 0x01
    private val MAGIC = byteArrayOf('C'.code.toByte(), 'O'.code.toByte(), 'T'.code.toByte(), 'X'.code.toByte())

    // Layout: magic, version, flags, optional reply id, 2-byte big-endian text length, UTF-8 text.
    fun encode(value: StructuredChatText): ByteArray {
        val text = value.text.encodeToByteArray()
        require(text.isNotEmpty()) { "chat text is empty" }
        // Encoding replaces unpaired surrogates, so the text only decodes back to itself when it
        // is valid Unicode.
        require(text.decodeToString(throwOnInvalidSequence = true) == value.text) { "invalid UTF-8" }
        val replyId = value.replyToMessageId
        require(replyId == null || replyId.size == MESSAGE_ID_BYTES) { "invalid reply target" }
        // With a reply id the header is 4+1+1+8+2 = 16 bytes, so the text may use at most 4080
        // bytes.
        val headerSize = MAGIC.size + 1 + 1 + (if (replyId == null) 0 else MESSAGE_ID_BYTES) + 2
        require(text.size <= 0xffff && headerSize + text.size <= MAX_PAYLOAD_BYTES) { "chat text is too large" }
        var offset = 0
        return ByteArray(headerSize + text.size).also { raw ->
            MAGIC.copyInto(raw, offset); offset += MAGIC.size
            raw[offset++] = VERSION.toByte()
            raw[offset++] = (if (replyId == null) 0 else REPLY_FLAG).toByte()
            if (replyId != null) { replyId.copyInto(raw, offset); offset += replyId.size }
            // The length is written big-endian, so 300 bytes becomes 0x01 then 0x2C.
            raw[offset++] = (text.size ushr 8).toByte(); raw[offset++] = text.size.toByte()
            text.copyInto(raw, offset)
        }
    }

    fun decode(raw: ByteArray): StructuredChatText? = try {
        // Eight bytes covers the magic, version, flags and length; empty text is rejected further
        // down.
        if (raw.size !in (MAGIC.size + 4)..MAX_PAYLOAD_BYTES || !looksStructured(raw)) return null
        var offset = MAGIC.size
        if (raw[offset++].toInt() and 0xff != VERSION) return null
        val flags = raw[offset++].toInt() and 0xff
        // If any flag bit other than the reply bit is set, the payload counts as unknown.
        if (flags and REPLY_FLAG.inv() != 0) return null
        val replyId = if (flags and REPLY_FLAG != 0) {
            if (offset + MESSAGE_ID_BYTES > raw.size) return null
            raw.copyOfRange(offset, offset + MESSAGE_ID_BYTES).also { offset += MESSAGE_ID_BYTES }
        } else {
            null
        }
        if (offset + 2 > raw.size) return null
        val textSize = ((raw[offset++].toInt() and 0xff) shl 8) or (raw[offset++].toInt() and 0xff)
        // The declared length must end exactly at the last byte; trailing bytes are rejected.
        if (textSize == 0 || offset + textSize != raw.size) return null
        // Only canonical encodings are accepted.
        StructuredChatText(
            text = raw.copyOfRange(offset, raw.size).decodeToString(throwOnInvalidSequence = true),
            replyToMessageId = replyId
        ).takeIf { encode(it).contentEquals(raw) }
    } catch (e: IllegalArgumentException) {
        // Thrown when the re-encode in takeIf fails one of its require checks.
        null
    } catch (e: IndexOutOfBoundsException) {
        null
    } catch (e: CharacterCodingException) {
        null
    }

    /**
     * Checks only the prefix, not whether the rest of the payload is well formed.
     */
    fun looksStructured(raw: ByteArray): Boolean =
        raw.size >= MAGIC.size && raw.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)

    fun legacyReplyText(replyPreview: String, text: String): String? {
        // For the preview "hi\nthere" and the text "ok", the result is "> hi\nok".
        val line = replyPreview.lineSequence().firstOrNull().orEmpty().trim()
        if (line.isEmpty() || text.isEmpty()) return null
        return ("> $line\n$text").takeIf {
            val bytes = it.encodeToByteArray()
            bytes.size <= MAX_LEGACY_TEXT_BYTES && bytes.decodeToString(throwOnInvalidSequence = true) == it
        }
    }

}
