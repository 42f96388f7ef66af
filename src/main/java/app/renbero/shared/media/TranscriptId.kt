/*
 * Wraps a 16-byte identifier, copying the array both in and out so callers cannot change it, and
 * compares by content.
 */
package app.renbero.shared.media

class TranscriptId(bytes: ByteArray) {
    private val value = bytes.copyOf()

    init {
        require(value.size == 16) { "transcript id must be 16 bytes" }
    }

    fun copyBytes(): ByteArray = value.copyOf()

    override fun equals(other: Any?): Boolean =
        other is TranscriptId && value.contentEquals(other.value)

    override fun hashCode(): Int = value.contentHashCode()
}
