/*
 * Reads single bytes, big-endian 64-bit integers and byte runs from a receipt buffer in order. A
 * read past the end, or an i64 whose top bit is set, throws IllegalArgumentException.
 */
package app.renbero.shared.circle

internal class ReceiptReader(private val value: ByteArray) {
    private var offset = 0
    fun u8(): Int {
        require(offset < value.size)
        return value[offset++].toInt() and 0xff
    }
    fun i64(): Long {
        var result = 0L
        repeat(8) { result = (result shl 8) or u8().toLong() }
        require(result >= 0)
        return result
    }
    fun bytes(count: Int): ByteArray {
        require(count >= 0 && offset + count <= value.size)
        return value.copyOfRange(offset, offset + count).also { offset += count }
    }
    fun isAtEnd(): Boolean = offset == value.size
}
