/*
 * one message's searchable metadata, as filtered by LocalConversationSearch.
 */
package app.renbero.shared.chat

data class LocalConversationSearchItem(
    val messageId: String,
    val timestampMs: Long,
    val text: String,
    val attachmentDisplayName: String? = null,
    val deletedForEveryone: Boolean = false,
)
