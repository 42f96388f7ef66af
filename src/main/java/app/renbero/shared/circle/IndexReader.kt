/*
 * Reads big-endian fields with a cursor and applies the same range checks as ContentReader.
 */
package app.renbero.shared.circle

internal class IndexReader(private val data: ByteArray) {
    private var offset = 0

    fun u8(): Int {
        require(offset < data.size)
        return data[offset++].toInt() and 255
    }

    fun u16(): Int = (u8() shl 8) or u8()

    fun u32(): Int {
        // The four bytes are combined into a Long so the check below can see values above
        // Int.MAX_VALUE.
        val value = (u8().toLong() shl 24) or (u8().toLong() shl 16) or
            (u8().toLong() shl 8) or u8().toLong()
        require(value <= Int.MAX_VALUE.toLong())
        return value.toInt()
    }

    fun i64(): Long {
        var value = 0L
        for (index in 0 until 8) value = (value shl 8) or u8().toLong()
        // A first byte of 0x80 or higher makes the value negative and fails here.
        require(value >= 0)
        return value
    }

    fun bytes(count: Int): ByteArray {
        // Bytes are copied out, so later changes to the source array do not affect the result.
        require(count >= 0 && offset + count <= data.size)
        return data.copyOfRange(offset, offset + count).also { offset += count }
    }

    /**
     * Callers can use this to reject trailing bytes after the last field.
     */
    val isAtEnd: Boolean get() = offset == data.size
}
