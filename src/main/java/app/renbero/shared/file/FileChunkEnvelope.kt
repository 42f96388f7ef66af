/*
 * Builds the per-chunk AES-style inputs for encrypting file chunks: a 12-byte nonce and a fixed
 * 60-byte associated-data block, both derived from the file id and chunk index. Callers pass the
 * same fileId and chunkIndex to both, so each chunk's nonce and AAD stay tied together.
 */
package app.renbero.shared.file

object FileChunkEnvelope {
  const val CONTENT_KEY_BYTES: Int = 32
  const val NONCE_BYTES: Int = 12
  const val TAG_BYTES: Int = 16
  const val AAD_BYTES: Int = 60

  /**
   * Bytes 0..3 take the file id's first four bytes, 4..7 stay zero, and 8..11 hold the big-endian
   * chunk index, so chunk 1 ends 00 00 00 01.
   */
  fun nonce(fileId: FileId, chunkIndex: Int): ByteArray {
    require(chunkIndex >= 0) { "chunk index must be non-negative" }
    val nonce = ByteArray(NONCE_BYTES)
    fileId.copyBytes().copyInto(nonce, startIndex = 0, endIndex = 4)
    chunkIndex.writeTo(nonce, 8)
    return nonce
  }

  fun associatedData(
    fileId: FileId,
    chunkIndex: Int,
    plaintextBytes: Int,
    contentSha256: ByteArray,
  ): ByteArray {
    require(chunkIndex >= 0) { "chunk index must be non-negative" }
    require(plaintextBytes in 1..FileProtocolValidation.MAX_CHUNK_BYTES) { "invalid plaintext size" }
    require(contentSha256.size == FILE_HASH_BYTES) { "invalid content hash" }
    // Layout: "CFC", version, file id, chunk index, plaintext size, content hash.
    val aad = ByteArray(AAD_BYTES)
    aad[0] = 'C'.code.toByte()
    aad[1] = 'F'.code.toByte()
    aad[2] = 'C'.code.toByte()
    aad[3] = 1
    fileId.copyBytes().copyInto(aad, 4)
    // Offsets add up exactly: 4-byte header, 16-byte id at 4, index at 20, size at 24, hash at 28
    // through 59.
    chunkIndex.writeTo(aad, 20)
    plaintextBytes.writeTo(aad, 24)
    contentSha256.copyInto(aad, 28)
    return aad
  }

  /**
   * Writes big-endian, most significant byte first; 258 becomes 00 00 01 02.
   */
  private fun Int.writeTo(target: ByteArray, offset: Int) {
    repeat(4) { index ->
      target[offset + index] = (this ushr (24 - index * 8)).toByte()
    }
  }
}
