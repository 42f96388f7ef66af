/*
 * Transfer message carrying one sealed chunk's bytes and its index.
 */
package app.renbero.shared.file

data class FileChunk(
    override val fileId: FileId,
    val chunkIndex: Int,
    val sealedBytes: ByteArray,
) : FileTransferMessage {
    init {
        require(chunkIndex >= 0) { "chunk index must be non-negative" }
        // Accepts sizes 16 through 49216 inclusive, since until excludes the upper bound.
        require(sealedBytes.size in 16 until 49217) {
            "invalid sealed chunk size"
        }
    }
}
