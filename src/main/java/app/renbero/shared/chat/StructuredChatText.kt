/*
 * Holds chat text with an optional reply target id; equality and hashing use the id's array
 * contents, so two separately built instances still match.
 */
package app.renbero.shared.chat

data class StructuredChatText(
    val text: String,
    val replyToMessageId: ByteArray? = null
) {
    override fun equals(other: Any?): Boolean = other is StructuredChatText &&
        text == other.text &&
        when {
            // Compare array contents here, because array == compares references.
            replyToMessageId != null && other.replyToMessageId != null -> replyToMessageId.contentEquals(other.replyToMessageId)
            else -> replyToMessageId == null && other.replyToMessageId == null
        }

    override fun hashCode(): Int = 31 * text.hashCode() + (replyToMessageId?.contentHashCode() ?: 0)
}
