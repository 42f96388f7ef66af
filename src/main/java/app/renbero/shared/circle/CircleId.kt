/*
 * Wraps a fixed-length circle id byte array, copying it in and out and comparing by content so it
 * works as a map key.
 */
package app.renbero.shared.circle

class CircleId {
    private val value: ByteArray

    constructor(bytes: ByteArray) {
        require(bytes.size == CIRCLE_ID_BYTES) { "invalid circle id" }
        value = bytes.copyOf()
    }

    fun copyBytes(): ByteArray = value.copyOf()

    override fun equals(other: Any?): Boolean =
        other is CircleId && value.contentEquals(other.value)

    override fun hashCode(): Int = value.contentHashCode()
}
