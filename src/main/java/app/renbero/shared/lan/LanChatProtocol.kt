package app.renbero.shared.lan

/** Maximale UTF-8-Kodierungslaenge einer Nachricht. */
const val LAN_CHAT_MAX_TEXT_BYTES: Int = 4096

/** Laenge der Transport-Nachrichten-ID. */
const val LAN_CHAT_MESSAGE_ID_BYTES: Int = 16

/** Laenge der logischen Nachrichten-ID, aus der die Transport-ID abgeleitet wird. */
const val LAN_CHAT_LOGICAL_MESSAGE_ID_BYTES: Int = 8

/** Laenge einer Teilnehmer-peerId. */
const val LAN_CHAT_PEER_ID_BYTES: Int = 8

/** Laenge einer Signatur. */
const val LAN_CHAT_SIGNATURE_BYTES: Int = 64

// Maske fuer die zweite Haelfte der Transport-ID.
private val LAN_CHAT_ROUTE_TAG = byteArrayOf(67, 72, 65, 84, 79, 70, 70, 33)

/**
 * Leitet die Transport-ID ab: die logische ID, gefolgt von ihren Bytes in
 * umgekehrter Reihenfolge, jeweils XOR-verknuepft mit dem Routen-Tag.
 */
fun lanChatTransportMessageId(logicalMessageId: ByteArray): ByteArray {
    // Only 8-byte logical IDs are accepted, so the result is always 16 bytes.
    require(logicalMessageId.size == LAN_CHAT_LOGICAL_MESSAGE_ID_BYTES)
    return ByteArray(LAN_CHAT_MESSAGE_ID_BYTES).also { result ->
        logicalMessageId.copyInto(result)
        // Second half is the first half reversed and masked. For example, result[8] = logical[7]
        // xor tag[0] and result[15] = logical[0] xor tag[7].
        logicalMessageId.indices.forEach { index ->
            result[LAN_CHAT_LOGICAL_MESSAGE_ID_BYTES + index] =
                (logicalMessageId[logicalMessageId.lastIndex - index].toInt() xor
                    LAN_CHAT_ROUTE_TAG[index].toInt()).toByte()
        }
    }
}

/**
 * Gewinnt die logische ID aus einer Transport-ID zurueck; null, wenn die
 * Transport-ID nicht aus ihr abgeleitet ist.
 */
fun lanChatLogicalMessageId(transportMessageId: ByteArray): ByteArray? {
    if (transportMessageId.size != LAN_CHAT_MESSAGE_ID_BYTES) return null
    val logical = transportMessageId.copyOfRange(0, LAN_CHAT_LOGICAL_MESSAGE_ID_BYTES)
    // The derivation is redone and compared, so a 16-byte ID whose second half does not match its
    // first half gives null.
    return logical.takeIf { lanChatTransportMessageId(it).contentEquals(transportMessageId) }
}

/** Gemeinsame Pruefungen einer LAN-Nachricht; die Signatur darf leer sein. */
internal fun requireLanChatCommon(message: LanChatMessage) {
    require(message.messageId.size == LAN_CHAT_MESSAGE_ID_BYTES)
    require(message.senderPeerId.size == LAN_CHAT_PEER_ID_BYTES)
    require(message.recipientPeerId.size == LAN_CHAT_PEER_ID_BYTES)
    // A message whose sender and recipient are the same peer is rejected.
    require(!message.senderPeerId.contentEquals(message.recipientPeerId))
    require(message.timestampMs >= 0L)
    // An empty signature passes here. Any other length must be exactly 64 bytes.
    require(message.signature.isEmpty() || message.signature.size == LAN_CHAT_SIGNATURE_BYTES)
}
