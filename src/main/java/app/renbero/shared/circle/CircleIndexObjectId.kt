/*
 * Fixed-size 16-byte identifier. The constructor and copyBytes each copy the array, so no caller
 * shares its storage. Equality and hashing compare contents, not array references.
 */
package app.renbero.shared.circle

/** Opaque 16-byte object identity. */
class CircleIndexObjectId(bytes: ByteArray) {
    private val value = bytes.copyOf()

    init {
        require(value.size == CIRCLE_INDEX_OBJECT_ID_BYTES) { "invalid sync-index object id" }
    }

    fun copyBytes(): ByteArray = value.copyOf()

    override fun equals(other: Any?): Boolean =
        other is CircleIndexObjectId && value.contentEquals(other.value)

    override fun hashCode(): Int = value.contentHashCode()
}
