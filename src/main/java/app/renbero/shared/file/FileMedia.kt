/*
 * Pairs a file id with a media attachment descriptor and refuses construction when the descriptor
 * names a different file.
 */
package app.renbero.shared.file

import app.renbero.shared.media.MediaAttachmentDescriptor

data class FileMedia(
  override val fileId: FileId,
  val descriptor: MediaAttachmentDescriptor,
) : FileTransferMessage {
  init {
    require(fileId == descriptor.fileId) { "media descriptor file id does not match message" }
  }
}
