/*
 * Appends raw bytes and big-endian non-negative 64-bit integers to a growable list, which result()
 * turns into an array.
 */
package app.renbero.shared.circle

internal class RequestWriter {
    private val value = mutableListOf<Byte>()
    fun bytes(input: ByteArray) { value += input.toList() }
    fun i64(input: Long) {
        require(input >= 0)
        repeat(8) { index -> value += ((input ushr (56 - index * 8)) and 0xff).toByte() }
    }
    fun result(): ByteArray = value.toByteArray()
}
