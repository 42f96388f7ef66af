/*
 * Reads big-endian fields in sequence from a byte array by advancing a cursor; each read throws
 * IllegalArgumentException when input runs short.
 */
package app.renbero.shared.circle

internal class CircleDiscoveryReader(private val input: ByteArray) {
    private var offset = 0

    fun u8(): Int {
        require(offset < input.size)
        val value = input[offset].toInt()
        offset += 1
        return value and 0xff
    }

    fun u16(): Int = (u8() shl 8) or u8()

    fun i64(): Long {
        var result = 0L
        repeat(8) { result = (result shl 8) or u8().toLong() }
        // Values with the top bit set, such as a first byte of 0x80, are rejected as negative.
        require(result >= 0)
        return result
    }

    fun bytes(count: Int): ByteArray {
        require(count >= 0 && offset + count <= input.size)
        return input.copyOfRange(offset, offset + count).also { offset += count }
    }

    val isAtEnd: Boolean
        get() = offset == input.size
}
