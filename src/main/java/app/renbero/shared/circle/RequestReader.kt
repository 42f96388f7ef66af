/*
 * Reads byte runs and big-endian 64-bit integers from a request buffer, building each i64 from
 * eight one-byte reads. Reads past the end and negative results are rejected.
 */
package app.renbero.shared.circle

internal class RequestReader(private val value: ByteArray) {
    private var offset = 0
    fun bytes(count: Int): ByteArray {
        require(count >= 0 && offset + count <= value.size)
        return value.copyOfRange(offset, offset + count).also { offset += count }
    }
    fun i64(): Long {
        var result = 0L
        repeat(8) { result = (result shl 8) or (bytes(1)[0].toInt() and 0xff).toLong() }
        require(result >= 0)
        return result
    }
    val isAtEnd: Boolean get() = offset == value.size
}
