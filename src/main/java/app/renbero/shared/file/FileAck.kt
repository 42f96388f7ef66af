/*
 * Transfer message reporting a status and the byte count stored and verified for a file.
 */
package app.renbero.shared.file

data class FileAck(
    override val fileId: FileId,
    val status: FileAckStatus,
    val storedAndVerifiedBytes: Long,
) : FileTransferMessage {
    init {
        // Zero passes.
        require(storedAndVerifiedBytes >= 0L) { "verified bytes must be non-negative" }
    }
}
