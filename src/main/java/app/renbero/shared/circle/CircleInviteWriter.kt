/*
 * Builds the byte form in order, with big-endian integers matching what CircleInviteReader
 * expects.
 */
package app.renbero.shared.circle

internal class CircleInviteWriter {
    private val value = mutableListOf<Byte>()

    fun u8(input: Int) {
        require(input in 0..0xFF)
        value += input.toByte()
    }

    fun i64(input: Long) {
        require(input >= 0)
        // The most significant byte comes first. For example, 258 becomes 0,0,0,0,0,0,1,2.
        repeat(8) { u8((input ushr (56 - it * 8) and 0xFF).toInt()) }
    }

    fun bytes(input: ByteArray) {
        value += input.toList()
    }

    fun result(): ByteArray = value.toByteArray()
}
