/*
 * Holds a fixed-length file identifier, copying bytes on construction and on read so no caller can
 * mutate it, and compares by content.
 */
package app.renbero.shared.file

class FileId(bytes: ByteArray) {
  private val value = bytes.copyOf()

  init {
    require(value.size == FILE_ID_BYTES) { "file id must be 16 bytes" }
  }

  fun copyBytes(): ByteArray = value.copyOf()

  override fun equals(other: Any?): Boolean = other is FileId && value.contentEquals(other.value)

  override fun hashCode(): Int = value.contentHashCode()
}
