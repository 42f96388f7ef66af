/*
 * appends fields in the big-endian layout PollReader expects: u8 is one byte, and i64 is eight
 * bytes with the most significant first.
 */
package app.renbero.shared.chat

internal class PollWriter {
    private val bytes = mutableListOf<Byte>()
    fun u8(value: Int) = apply { require(value in 0..255); bytes += value.toByte() }
    fun i64(value: Long) = apply { for (shift in 56 downTo 0 step 8) bytes += (value ushr shift).toByte() }
    fun bytes(value: ByteArray) = apply { bytes.addAll(value.toList()) }
    fun text(value: String, maximum: Int) = apply {
        val encoded = value.encodeToByteArray()
        // the length must be non-empty and fit the two-byte prefix, matching the reader's check.
        require(encoded.size in 1..maximum && encoded.size <= 65535)
        bytes += ((encoded.size ushr 8) and 0xff).toByte(); bytes += (encoded.size and 0xff).toByte(); bytes.addAll(encoded.toList())
    }
    fun toByteArray(): ByteArray = bytes.toByteArray()
}
