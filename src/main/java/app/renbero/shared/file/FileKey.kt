/*
 * Carries a file's 32-byte content key with its file id; hashCode combines the id hash with the
 * key's content hash.
 */
package app.renbero.shared.file

data class FileKey(
  override val fileId: FileId,
  val contentKey: ByteArray,
) : FileTransferMessage {
  init {
    require(contentKey.size == FileChunkEnvelope.CONTENT_KEY_BYTES) { "content key must be 32 bytes" }
  }

  override fun hashCode(): Int = 31 * fileId.hashCode() + contentKey.contentHashCode()
}
