/*
 * Writes big-endian unsigned integers and raw bytes into a byte array of fixed size through one
 * moving offset. Writing past the end throws, and result() returns the array only once every byte
 * has been written.
 */
package app.renbero.shared.circle

internal class IndexWriter(size: Int) {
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
    fun u32(value: Int) {
        require(value >= 0)
        for (shift in 0..3) u8((value ushr (24 - shift * 8)) and 0xFF)
    }
    fun i64(value: Long) {
        require(value >= 0)
        for (shift in 0..7) u8((value ushr (56 - shift * 8)).toInt() and 0xFF)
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
