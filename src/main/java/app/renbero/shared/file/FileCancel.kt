/*
 * Transfer message cancelling a file's transfer, with a coded reason.
 */
package app.renbero.shared.file

data class FileCancel(
    override val fileId: FileId,
    val reason: FileCancelReason,
) : FileTransferMessage
