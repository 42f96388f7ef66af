/*
 * Holds one chat action as copied byte fields plus a timestamp and a kind, and cannot be
 * constructed unless ChatActionValidation accepts it. The constructor copies every array argument
 * and then validates the event in init. equals and hashCode compare array contents, so a decoded
 * event equals a freshly built one with the same bytes.
 */
package app.renbero.shared.chat

class ChatActionEvent(
    eventId: ByteArray,
    targetMessageId: ByteArray,
    actorPeerId: ByteArray,
    recipientPeerId: ByteArray,
    val timestampMs: Long,
    val kind: ChatActionKind,
    payload: ByteArray,
    signature: ByteArray,
) {
    /**
     * Because these copies are taken here, later changes to the caller's arrays do not alter the
     * event.
     */
    val eventId: ByteArray = eventId.copyOf()
    val targetMessageId: ByteArray = targetMessageId.copyOf()
    val actorPeerId: ByteArray = actorPeerId.copyOf()
    val recipientPeerId: ByteArray = recipientPeerId.copyOf()
    val payload: ByteArray = payload.copyOf()
    val signature: ByteArray = signature.copyOf()

    /**
     * Runs after the property initializers above, so validation sees the copied arrays; an invalid
     * event throws and no instance is created.
     */
    init { ChatActionValidation.requireValid(this) }

    override fun equals(other: Any?): Boolean = other is ChatActionEvent &&
        eventId.contentEquals(other.eventId) &&
        targetMessageId.contentEquals(other.targetMessageId) &&
        actorPeerId.contentEquals(other.actorPeerId) &&
        recipientPeerId.contentEquals(other.recipientPeerId) &&
        timestampMs == other.timestampMs &&
        kind == other.kind &&
        payload.contentEquals(other.payload) &&
        signature.contentEquals(other.signature)

    /**
     * Combines the same fields as equals, in the same order, so equal events hash equally.
     */
    override fun hashCode(): Int {
        var result = eventId.contentHashCode()
        result = 31 * result + targetMessageId.contentHashCode()
        result = 31 * result + actorPeerId.contentHashCode()
        result = 31 * result + recipientPeerId.contentHashCode()
        result = 31 * result + timestampMs.hashCode()
        result = 31 * result + kind.hashCode()
        result = 31 * result + payload.contentHashCode()
        return 31 * result + signature.contentHashCode()
    }
}
