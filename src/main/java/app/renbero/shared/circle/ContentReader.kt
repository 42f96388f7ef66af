/*
 * Reads big-endian fields from a byte array through a moving cursor. Each read fails through
 * require when it would pass the end or produce an out-of-range value.
 */
package app.renbero.shared.circle

internal class ContentReader(private val data: ByteArray) {
    private var offset = 0
    fun u8(): Int {
        require(offset < data.size)
        return data[offset++].toInt() and 0xff
    }

    fun u16(): Int = (u8() shl 8) or u8()

    /**
     * Values above Int.MAX_VALUE, such as 0x80000000, are rejected.
     */
    fun u32(): Int = (0 until 4).fold(0L) { value, _ -> (value shl 8) or u8().toLong() }
        .also { require(it <= Int.MAX_VALUE) }.toInt()

    /**
     * A value with the top bit set reads as negative and is rejected.
     */
    fun i64(): Long = (0 until 8).fold(0L) { value, _ -> (value shl 8) or u8().toLong() }
        .also { require(it >= 0) }

    fun bytes(count: Int): ByteArray {
        require(count >= 0 && offset + count <= data.size)
        return data.copyOfRange(offset, offset + count).also { offset += count }
    }

    val isAtEnd: Boolean get() = offset == data.size
}
