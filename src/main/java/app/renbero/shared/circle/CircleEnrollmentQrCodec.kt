/*
 * Turns an enrollment QR value into text and back: the prefix, then lowercase hex of a magic
 * followed by the pairing code and the serialized invite, each preceded by a two-byte big-endian
 * length. Both directions require a pairing code that PairingQrTextCodec decodes, and decoding
 * accepts only exact canonical text, rejecting surrounding whitespace, uppercase hex, trailing
 * bytes and non-canonical invites, and mapping the three caught exception types to null.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.PairingQrTextCodec

object CircleEnrollmentQrCodec {
    const val PREFIX = "renbero:circle:v1:"

    fun encode(value: CircleEnrollmentQr): String {
        require(PairingQrTextCodec.decode(value.pairingCode) != null) {
            "canonical pairing code required"
        }
        val pairing = value.pairingCode.encodeToByteArray()
        val invite = CircleInviteCodec.encode(value.invite)
        // Lengths must be 1..1024 bytes; the decoder enforces the same bounds through Reader.u16.
        require(pairing.size in 1..MAX_PAIRING_BYTES)
        require(invite.size in 1..MAX_INVITE_BYTES)
        val raw = buildList {
            addAll(MAGIC.toList())
            addU16(pairing.size)
            addAll(pairing.toList())
            addU16(invite.size)
            addAll(invite.toList())
        }.toByteArray()
        // Each byte becomes exactly two lowercase hex digits, so 0x0a gives "0a".
        return PREFIX + raw.toHex()
    }

    fun decode(text: String): CircleEnrollmentQr? {
        // Leading or trailing whitespace, or a missing prefix, yields null before any parsing.
        if (text != text.trim() || !text.startsWith(PREFIX)) return null
        val raw = text.substring(PREFIX.length).hexToBytes() ?: return null
        return try {
            val reader = Reader(raw)
            if (!reader.bytes(MAGIC.size).contentEquals(MAGIC)) return null
            val pairing = reader.bytes(reader.u16(MAX_PAIRING_BYTES))
                .decodeToString(throwOnInvalidSequence = true)
            if (PairingQrTextCodec.decode(pairing) == null) return null
            val inviteRaw = reader.bytes(reader.u16(MAX_INVITE_BYTES))
            // Bytes after the invite make the whole text invalid.
            if (!reader.isAtEnd) return null
            val invite = CircleInviteCodec.decode(inviteRaw) ?: return null
            // Only the canonical invite encoding is accepted.
            if (!CircleInviteCodec.encode(invite).contentEquals(inviteRaw)) return null
            CircleEnrollmentQr(pairing, invite)
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: IndexOutOfBoundsException) {
            null
        } catch (e: CharacterCodingException) {
            null
        }
    }

    private fun MutableList<Byte>.addU16(value: Int) {
        require(value in 1..0xffff)
        add((value ushr 8).toByte())
        add(value.toByte())
    }

    private fun ByteArray.toHex(): String = joinToString("") {
        (it.toInt() and 0xff).toString(16).padStart(2, '0')
    }

    private fun String.hexToBytes(): ByteArray? {
        // Uppercase digits are refused here, so only the lowercase form produced by toHex
        // round-trips.
        if (isEmpty() || length % 2 != 0 || any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        return ByteArray(length / 2) { index ->
            val high = this[index * 2].digitToIntOrNull(16) ?: return null
            val low = this[index * 2 + 1].digitToIntOrNull(16) ?: return null
            ((high shl 4) or low).toByte()
        }
    }

    /**
     * Its u16 also enforces a 1..maximum bound, turning zero or oversized lengths into
     * IllegalArgumentException.
     */
    private class Reader(private val value: ByteArray) {
        private var offset = 0

        fun u16(maximum: Int): Int = ((u8() shl 8) or u8()).also {
            require(it in 1..maximum)
        }

        fun bytes(count: Int): ByteArray {
            require(count >= 0 && offset + count <= value.size)
            return value.copyOfRange(offset, offset + count).also { offset += count }
        }

        val isAtEnd: Boolean get() = offset == value.size

        private fun u8(): Int {
            require(offset < value.size)
            // Masking keeps a byte such as 0xff as 255 rather than -1.
            return value[offset++].toInt() and 0xff
        }
    }

    private val MAGIC = byteArrayOf('C'.code.toByte(), 'Q'.code.toByte(), 'R'.code.toByte(), 1)
    private const val MAX_PAIRING_BYTES = 1024
    private const val MAX_INVITE_BYTES = 1024
}
