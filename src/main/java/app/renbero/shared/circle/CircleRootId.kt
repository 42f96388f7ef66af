/*
 * Root identity bytes of a fixed size, copied when constructed and when read, and compared by
 * content.
 */
package app.renbero.shared.circle

class CircleRootId(bytes: ByteArray) {
    private val value = bytes.copyOf()

    init {
        require(value.size == CIRCLE_ROOT_ID_BYTES) { "invalid circle root id" }
    }

    fun copyBytes(): ByteArray = value.copyOf()

    override fun equals(other: Any?): Boolean = other is CircleRootId && value.contentEquals(other.value)

    override fun hashCode(): Int = value.contentHashCode()
}
