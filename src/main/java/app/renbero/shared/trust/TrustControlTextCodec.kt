/*
 * Turns an ACCEPT message that uses QR proof into text: the prefix followed by the lowercase hex
 * of its binary encoding. decodeAcceptance accepts only that exact form, and only if the decoded
 * message has the same kind and proof method; otherwise it returns null.
 */
package app.renbero.shared.trust

internal object TrustControlTextCodec {
    const val PREFIX = "renbero:trust:v1:"
    private val HEX = "0123456789abcdef".toCharArray()

    fun encodeAcceptance(message: TrustControlMessage): String {
        require(message.kind == TrustControlKind.ACCEPT && message.proofMethod == TrustProofMethod.QR)
        return PREFIX + TrustControlCodec.encode(message).toHex()
    }

    fun decodeAcceptance(text: String): TrustControlMessage? {
        // Whitespace at either end makes the text invalid instead of being trimmed away.
        if (text != text.trim() || !text.startsWith(PREFIX)) return null
        val hex = text.substring(PREFIX.length)
        // Only lowercase hex is allowed, so uppercase input is rejected even though
        // digitToIntOrNull could read it.
        if (hex.isEmpty() || hex.length % 2 != 0 || hex.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        return TrustControlCodec.decode(ByteArray(hex.length / 2) { index ->
            val high = hex[index * 2].digitToIntOrNull(16) ?: return null
            val low = hex[index * 2 + 1].digitToIntOrNull(16) ?: return null
            ((high shl 4) or low).toByte()
        })?.takeIf { it.kind == TrustControlKind.ACCEPT && it.proofMethod == TrustProofMethod.QR }
    }

    private fun ByteArray.toHex(): String = buildString(size * 2) {
        for (value in this@toHex) {
            // The mask maps negative bytes into 0 to 255, so -1 becomes 255 and is written as ff.
            val byte = value.toInt() and 0xFF
            append(HEX[byte ushr 4])
            append(HEX[byte and 0xF])
        }
    }
}
