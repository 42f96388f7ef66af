/*
 * Defines the field sizes shared by the codec and validation. Also provides a reversible mapping
 * between an 8-byte logical message id and the 16-byte target id that actions carry.
 */
package app.renbero.shared.chat

import kotlin.experimental.xor

const val CHAT_ACTION_ID_BYTES = 16
const val CHAT_ACTION_PEER_ID_BYTES = 8
const val CHAT_ACTION_SIGNATURE_BYTES = 64
const val CHAT_ACTION_MAX_PAYLOAD_BYTES = 4096
const val CHAT_ACTION_LOGICAL_MESSAGE_ID_BYTES = 8

private val CHAT_ACTION_TARGET_TAG = byteArrayOf(
    0x43, 0x4F, 0x41, 0x43, 0x54, 0x49, 0x4F, 0x4E,
)

// The second half is the reversed logical id XORed with a fixed tag.
fun chatActionTargetMessageId(logicalMessageId: ByteArray): ByteArray {
    // Example: logical byte 7 becomes result[8] XOR tag byte 0, and logical byte 0 becomes
    // result[15] XOR tag byte 7, while the first eight bytes stay verbatim.
    require(logicalMessageId.size == CHAT_ACTION_LOGICAL_MESSAGE_ID_BYTES)
    val result = ByteArray(CHAT_ACTION_ID_BYTES)
    logicalMessageId.copyInto(result)
    logicalMessageId.indices.forEach { index ->
        result[CHAT_ACTION_LOGICAL_MESSAGE_ID_BYTES + index] =
            logicalMessageId[logicalMessageId.lastIndex - index] xor CHAT_ACTION_TARGET_TAG[index]
    }
    return result
}

/**
 * Inverts the mapping by taking the first eight bytes and rebuilding the full id from them;
 * returns null for a wrong length or when the second half differs from that rebuild.
 */
fun chatActionLogicalMessageId(targetMessageId: ByteArray): ByteArray? {
    if (targetMessageId.size != CHAT_ACTION_ID_BYTES) return null
    val logical = targetMessageId.copyOfRange(0, CHAT_ACTION_LOGICAL_MESSAGE_ID_BYTES)
    return logical.takeIf { chatActionTargetMessageId(it).contentEquals(targetMessageId) }
}
