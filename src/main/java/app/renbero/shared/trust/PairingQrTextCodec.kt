/*
 * Wraps the binary form from PairingQrCodec as a prefixed lowercase-hex string for QR text and
 * parses it back; it also builds a pairing transcript input from the same binary encoding, with a
 * NUL-terminated domain label in front.
 */
package app.renbero.shared.trust

public object PairingQrTextCodec {
    public const val PREFIX: String = "renbero:pair:v1:"

    private val HEX = "0123456789abcdef".toCharArray()
    private val TRANSCRIPT_DOMAIN =
        "RenbeRo QR pairing transcript v1\u0000".encodeToByteArray()

    public fun encode(payload: PairingQrPayload): String =
        PREFIX + PairingQrCodec.encode(payload).toHex()

    public fun decode(text: String): PairingQrPayload? {
        if (!text.startsWith(PREFIX) || text != text.trim()) return null
        val value = text.substring(PREFIX.length)
        // Only non-empty, even-length lowercase hex passes, so "AB" or "abc" returns null here.
        if (value.isEmpty() || value.length % 2 != 0 || value.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        // Each output byte comes from two characters: for "7f", high 7 and low 15 give 0x7f.
        val bytes = ByteArray(value.length / 2) { index ->
            val high = value[index * 2].digitToIntOrNull(16) ?: return null
            val low = value[index * 2 + 1].digitToIntOrNull(16) ?: return null
            ((high shl 4) or low).toByte()
        }
        return PairingQrCodec.decode(bytes)
    }

    public fun transcriptInput(payload: PairingQrPayload): ByteArray =
        TRANSCRIPT_DOMAIN + PairingQrCodec.encode(payload)

    private fun ByteArray.toHex(): String {
        val result = StringBuilder(size * 2)
        for (byte in this) {
            val value = byte.toInt() and 0xFF
            result.append(HEX[value ushr 4])
            result.append(HEX[value and 0x0F])
        }
        return result.toString()
    }
}
