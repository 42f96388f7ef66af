package app.renbero.shared.file

/** Messages exchanged during a file transfer, each bound to one file. */
sealed interface FileTransferMessage {
    /**
     * Handlers reject a message whose fileId differs from their own offer.
     */
    val fileId: FileId
}
