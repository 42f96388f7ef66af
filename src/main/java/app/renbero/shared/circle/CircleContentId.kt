/*
 * Wraps a 16-byte content identifier, copies it in and out, and compares by byte content, so equal
 * ids match in sets and maps.
 */
package app.renbero.shared.circle

/** Sender-chosen identifier of one Circle content item. */
internal class CircleContentId(bytes: ByteArray) {
    private val value = bytes.copyOf()

    init {
        require(value.size == CIRCLE_CONTENT_ID_BYTES)
    }

    fun copyBytes(): ByteArray = value.copyOf()
    override fun equals(other: Any?): Boolean =
        other is CircleContentId && value.contentEquals(other.value)
    override fun hashCode(): Int = value.contentHashCode()
}
