/*
 * Transfer message accepting a file, with a storage budget in bytes and the chunk ranges wanted.
 */
package app.renbero.shared.file

data class FileAccept(
    override val fileId: FileId,
    val storageBudgetBytes: Long,
    val wantedRanges: List<ChunkRange>,
) : FileTransferMessage {
    init {
        // A zero budget passes.
        require(storageBudgetBytes >= 0L) { "storage budget must be non-negative" }
        FileProtocolValidation.requireRanges(wantedRanges)
    }
}
