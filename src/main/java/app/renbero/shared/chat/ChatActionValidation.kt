/*
 * Checks that an event's fields have the sizes from ChatActionProtocol and that its payload fits
 * its kind. Failures throw IllegalArgumentException, or CharacterCodingException for malformed
 * UTF-8. ChatActionEvent calls this from init, so every instance has passed it.
 */
package app.renbero.shared.chat

object ChatActionValidation {
    /**
     * Allowed disappearing timers in seconds: zero, one day, seven days and ninety days.
     */
    val disappearingSeconds = setOf(0L, 86_400L, 604_800L, 7_776_000L)

    fun requireValid(event: ChatActionEvent) {
        require(event.eventId.size == CHAT_ACTION_ID_BYTES)
        require(event.targetMessageId.size == CHAT_ACTION_ID_BYTES)
        require(event.actorPeerId.size == CHAT_ACTION_PEER_ID_BYTES)
        require(event.recipientPeerId.size == CHAT_ACTION_PEER_ID_BYTES)
        // An actor cannot address an action to itself.
        require(!event.actorPeerId.contentEquals(event.recipientPeerId))
        require(event.timestampMs >= 0)
        // Empty means unsigned, the form encodeForSigning needs; otherwise the signature must be
        // exactly 64 bytes.
        require(event.signature.isEmpty() || event.signature.size == CHAT_ACTION_SIGNATURE_BYTES)
        require(event.payload.size <= CHAT_ACTION_MAX_PAYLOAD_BYTES)
        when (event.kind) {
            ChatActionKind.REACTION_SET, ChatActionKind.REACTION_REMOVE ->
                requireUtf8(event.payload, minimum = 1, maximum = 32)
            ChatActionKind.EDIT_TEXT -> requireUtf8(event.payload, minimum = 1, maximum = 4_096)
            ChatActionKind.DELETE_FOR_EVERYONE -> require(event.payload.isNotEmpty())
            // Accepts only a single byte of 0 or 1.
            ChatActionKind.PIN_STATE -> require(event.payload.size == 1 && event.payload[0].toInt() in 0..1)
            ChatActionKind.DISAPPEARING_POLICY -> {
                require(event.payload.size == 4)
                // Example: bytes 00 01 51 80 read as 86400, which is in the allowed set.
                require(readU32(event.payload) in disappearingSeconds)
            }
        }
    }

    private fun requireUtf8(payload: ByteArray, minimum: Int, maximum: Int) {
        // The bounds count bytes, not characters, so a 4-byte emoji uses 4 of the 32 reaction
        // bytes.
        require(payload.size in minimum..maximum)
        // Malformed UTF-8 throws CharacterCodingException here instead of being replaced.
        val text = payload.decodeToString(throwOnInvalidSequence = true)
        // Together with the strict decode, the identical re-encoding means only one byte form of
        // each text passes; NUL characters are refused as well.
        require(text.encodeToByteArray().contentEquals(payload) && text.none { it == '\u0000' })
    }

    private fun readU32(value: ByteArray): Long = value.fold(0L) { result, byte ->
        (result shl 8) or (byte.toLong() and 0xFF)
    }
}
