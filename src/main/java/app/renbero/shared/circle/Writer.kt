/*
 * Fills a byte array of fixed size with single bytes, big-endian 16-bit and 64-bit integers, and
 * raw bytes at one moving offset. result() requires the array to be exactly full before it returns
 * it.
 */
package app.renbero.shared.circle

internal class Writer(size: Int) {
    private val data = ByteArray(size)
    private var offset = 0

    fun u8(value: Int) {
        require(value in 0..255)
        data[offset++] = value.toByte()
    }

    fun u16(value: Int) {
        require(value in 0..65_535)
        u8(value ushr 8)
        u8(value and 0xFF)
    }

    fun i64(value: Long) {
        repeat(8) { index -> u8(((value ushr (56 - index * 8)) and 255).toInt()) }
    }

    fun bytes(value: ByteArray) {
        value.copyInto(data, offset)
        offset += value.size
    }

    fun result(): ByteArray {
        require(offset == data.size)
        return data
    }
}
