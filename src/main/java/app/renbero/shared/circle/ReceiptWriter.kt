/*
 * Appends bytes and big-endian non-negative 64-bit integers to a growing list, so no size is fixed
 * ahead of time. result() copies the list into an array.
 */
package app.renbero.shared.circle

internal class ReceiptWriter {
    private val value = mutableListOf<Byte>()
    fun u8(input: Int) {
        require(input in 0..255)
        value += input.toByte()
    }
    fun i64(input: Long) {
        require(input >= 0)
        repeat(8) { index -> u8(((input ushr (56 - index * 8)) and 255).toInt()) }
    }
    fun bytes(input: ByteArray) { value += input.toList() }
    fun result(): ByteArray = value.toByteArray()
}
