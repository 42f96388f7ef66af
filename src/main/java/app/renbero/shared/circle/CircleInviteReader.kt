/*
 * Reads big-endian fields sequentially from a byte array. Each read checks bounds with require and
 * advances the cursor, so a short buffer raises IllegalArgumentException.
 */
package app.renbero.shared.circle

internal class CircleInviteReader(private val value: ByteArray) {
    private var offset = 0

    val isAtEnd: Boolean get() = offset == value.size

    fun u8(): Int {
        require(offset < value.size)
        return value[offset++].toInt() and 0xFF
    }

    fun i64(): Long {
        var result = 0L
        // Big-endian: each byte shifts earlier bytes left by 8.
        repeat(8) { result = (result shl 8) or u8().toLong() }
        // A set top bit gives a negative Long, which is rejected here, so only non-negative values
        // decode.
        require(result >= 0)
        return result
    }

    fun bytes(count: Int): ByteArray {
        require(count >= 0 && offset + count <= value.size)
        return value.copyOfRange(offset, offset + count).also { offset += count }
    }
}
