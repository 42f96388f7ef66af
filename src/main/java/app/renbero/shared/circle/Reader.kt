/*
 * Reads big-endian unsigned fields and raw byte runs from a frame by moving one offset forward.
 * Running out of bytes fails with "truncated circle frame", and isAtEnd lets callers check that no
 * bytes were left over.
 */
package app.renbero.shared.circle

internal class Reader(private val data: ByteArray) {
    private var offset = 0

    fun u8(): Int {
        require(offset < data.size) { "truncated circle frame" }
        return data[offset++].toInt() and 0xFF
    }

    fun u16(): Int = (u8() shl 8) or u8()

    fun i64(): Long {
        var value = 0L
        repeat(8) { value = (value shl 8) or u8().toLong() }
        require(value >= 0) { "negative circle integer" }
        return value
    }

    fun bytes(count: Int): ByteArray {
        require(count >= 0 && offset + count <= data.size) { "truncated circle frame" }
        val value = data.copyOfRange(offset, offset + count)
        offset += count
        return value
    }

    val isAtEnd: Boolean get() = offset == data.size
}
