/*
 * Writes big-endian fields into a buffer whose size the caller must know in advance.
 */
package app.renbero.shared.circle

internal class ContentWriter(size: Int) {
    private val data = ByteArray(size)
    private var offset = 0
    fun u8(value: Int) {
        require(value in 0..255)
        data[offset++] = value.toByte()
    }

    fun u16(value: Int) {
        require(value in 0..65535)
        u8(value ushr 8); u8(value and 0xFF)
    }

    fun u32(value: Int) {
        require(value >= 0)
        for (index in 0 until 4) u8((value ushr (24 - index * 8)) and 0xff)
    }

    fun i64(value: Long) {
        require(value >= 0)
        for (index in 0 until 8) u8((value ushr (56 - index * 8)).toInt() and 0xff)
    }

    /**
     * There is no require here. Writing past the buffer fails inside copyInto instead.
     */
    fun bytes(value: ByteArray) { value.copyInto(data, offset); offset += value.size }
    fun result(): ByteArray {
        // Fails unless the buffer was filled exactly. The internal array itself is returned.
        require(offset == data.size)
        return data
    }
}
