/*
 * Holds one Circle message body with its header fields and checks every field on construction, so
 * any instance is well formed. The body is kept in a private copy and handed out only as fresh
 * copies.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial

const val CIRCLE_CONTENT_ID_BYTES = 16
const val CIRCLE_CONTENT_NONCE_BYTES = 12
const val CIRCLE_CONTENT_MAX_TEXT_BYTES = 4096
const val CIRCLE_CONTENT_FILE_REFERENCE_BYTES = 48
const val CIRCLE_CONTENT_MAX_SEALED_BYTES = CIRCLE_CONTENT_MAX_TEXT_BYTES + 4096

/** Plaintext carried inside one Circle content envelope. */
internal class CircleContent(
    val circleId: CircleId,
    val epoch: Long,
    val senderDeviceSerial: DeviceSerial,
    val contentId: CircleContentId,
    val createdAtMs: Long,
    val kind: CircleContentKind,
    body: ByteArray,
) {
    private val bodyBytes = body.copyOf()

    init {
        // The epoch starts at 1, and createdAtMs cannot be negative.
        require(epoch >= 1 && createdAtMs >= 0)
        when (kind) {
            CircleContentKind.TEXT -> {
                require(bodyBytes.size in 1..CIRCLE_CONTENT_MAX_TEXT_BYTES)
                // Decoding with throwOnInvalidSequence rejects malformed UTF-8, and re-encoding
                // must give back the same bytes, so only canonical UTF-8 text passes.
                require(bodyBytes.contentEquals(bodyBytes.decodeToString(throwOnInvalidSequence = true).encodeToByteArray()))
            }
            CircleContentKind.FILE_REFERENCE ->
                require(bodyBytes.size == CIRCLE_CONTENT_FILE_REFERENCE_BYTES)
        }
    }

    fun copyBody(): ByteArray = bodyBytes.copyOf()
}
