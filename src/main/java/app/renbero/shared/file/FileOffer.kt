/*
 * Describes a file being offered for transfer: origin device, name, MIME type, size, chunking,
 * lifetime, content hash and an optional signature and logical id. The init block rejects any
 * inconsistent offer up front, so later code can rely on chunkCount matching byteCount and
 * chunkSize and on every array having its fixed length. Arrays are compared and hashed by content
 * so two decoded copies of the same offer are equal.
 */
package app.renbero.shared.file

data class FileOffer(
  override val fileId: FileId,
  val originDeviceId: ByteArray,
  val displayName: String,
  val detectedMime: String,
  val byteCount: Long,
  val chunkSize: Int,
  val chunkCount: Int,
  val createdAtMs: Long,
  val expiresAtMs: Long,
  val contentSha256: ByteArray,
  val originSignature: ByteArray,
  val logicalFileId: ByteArray? = null,
) : FileTransferMessage {
  init {
    // The origin device id is exactly 8 bytes; any other length fails here.
    require(originDeviceId.size == 8) { "origin device id must be 8 bytes" }
    FileProtocolValidation.requireSafeDisplayName(displayName)
    FileProtocolValidation.requireMime(detectedMime)
    require(byteCount >= 0) { "file byte count must be non-negative" }
    require(chunkSize in FileProtocolValidation.MIN_CHUNK_BYTES..FileProtocolValidation.MAX_CHUNK_BYTES) { "invalid chunk size" }
    // chunkCount must equal the value FileProtocolValidation.chunkCount derives from byteCount and
    // chunkSize, so a mismatched count is rejected rather than trusted.
    require(chunkCount == FileProtocolValidation.chunkCount(byteCount, chunkSize)) { "chunk count does not match file size" }
    // Expiry must be strictly after creation; createdAtMs 1000 with expiresAtMs 1000 fails.
    require(createdAtMs >= 0 && expiresAtMs > createdAtMs) { "invalid file lifetime" }
    // The lifetime span, for example 5000 created and 65000 expiring gives 60000, must not exceed
    // MAX_LIFETIME_MS.
    require(expiresAtMs - createdAtMs <= FileProtocolValidation.MAX_LIFETIME_MS) { "file lifetime too long" }
    require(contentSha256.size == FILE_HASH_BYTES) { "content hash must be 32 bytes" }
    // An empty signature is accepted; otherwise it must be exactly FILE_SIGNATURE_BYTES long.
    require(originSignature.isEmpty() || originSignature.size == FILE_SIGNATURE_BYTES) { "origin signature must be empty or 64 bytes" }
    require(logicalFileId == null || logicalFileId.size == FILE_ID_BYTES) { "logical file id must be null or 16 bytes" }
  }

  /**
   * Array fields are compared by content, as hashCode hashes them.
   */
  override fun equals(other: Any?): Boolean =
    other is FileOffer && fileId == other.fileId && originDeviceId.contentEquals(other.originDeviceId) &&
      displayName == other.displayName && detectedMime == other.detectedMime && byteCount == other.byteCount &&
      chunkSize == other.chunkSize && chunkCount == other.chunkCount && createdAtMs == other.createdAtMs &&
      expiresAtMs == other.expiresAtMs && contentSha256.contentEquals(other.contentSha256) &&
      originSignature.contentEquals(other.originSignature) && logicalFileId.contentEquals(other.logicalFileId)

  /**
   * Folds each field in declaration order with multiplier 31, hashing arrays by content to match
   * equals.
   */
  override fun hashCode(): Int {
    var hash = fileId.hashCode()
    hash = 31 * hash + originDeviceId.contentHashCode()
    hash = 31 * hash + displayName.hashCode()
    hash = 31 * hash + detectedMime.hashCode()
    hash = 31 * hash + byteCount.hashCode()
    hash = 31 * hash + chunkSize.hashCode()
    hash = 31 * hash + chunkCount.hashCode()
    hash = 31 * hash + createdAtMs.hashCode()
    hash = 31 * hash + expiresAtMs.hashCode()
    hash = 31 * hash + contentSha256.contentHashCode()
    hash = 31 * hash + originSignature.contentHashCode()
    // A null logicalFileId contributes 0, so it hashes the same as no value at all.
    hash = 31 * hash + (logicalFileId?.contentHashCode() ?: 0)
    return hash
  }
}
