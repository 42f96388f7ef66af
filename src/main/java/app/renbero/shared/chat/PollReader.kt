/*
 * reads fields in sequence from a byte array, advancing one shared offset. Callers must read in
 * the order PollWriter wrote, and can use finished to reject trailing bytes.
 */
package app.renbero.shared.chat

internal class PollReader(private val bytes: ByteArray) {
    private var offset = 0
    fun u8(): Int = read(1)[0].toInt() and 0xff
    fun i64(): Long = read(8).fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xff) }
    fun bytes(count: Int): ByteArray = read(count)
    fun text(maximum: Int): String {
        // two-byte big-endian length, e.g. 0x01 0x02 gives 258.
        val length = (u8() shl 8) or u8()
        require(length in 1..maximum)
        return read(length).decodeToString(throwOnInvalidSequence = true)
    }
    fun finished(): Boolean = offset == bytes.size
    private fun read(count: Int): ByteArray {
        require(count >= 0 && offset <= bytes.size - count)
        return bytes.copyOfRange(offset, offset + count).also { offset += count }
    }
}
