package app.renbero.shared.file

/** Requests the chunk ranges the receiver is still missing. */
data class FileWant(
    override val fileId: FileId,
    val missingRanges: List<ChunkRange>,
) : FileTransferMessage {
    /**
     * Construction throws if the ranges fail protocol validation.
     */
    init {
        FileProtocolValidation.requireRanges(missingRanges)
    }
}
