/*
 * Appends big-endian fields in call order to a list, returned by result(); numeric writes reject
 * out-of-range values.
 */
package app.renbero.shared.circle

internal class CircleDiscoveryWriter {
    private val output = mutableListOf<Byte>()

    fun u8(value: Int) {
        require(value in 0..0xff)
        output.add(value.toByte())
    }

    fun u16(value: Int) {
        // Zero is refused, so a written length is never zero.
        require(value in 1..0xffff)
        u8(value ushr 8)
        u8(value and 0xff)
    }

    fun i64(value: Long) {
        require(value >= 0)
        repeat(8) { index -> u8(((value ushr (56 - index * 8)) and 0xff).toInt()) }
    }

    fun bytes(value: ByteArray) {
        output.addAll(value.toList())
    }

    fun result(): ByteArray = output.toByteArray()
}
