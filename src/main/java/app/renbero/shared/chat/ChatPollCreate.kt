/*
 * Holds a poll definition; a closesAtMs of 0 means the poll has no close time.
 */
package app.renbero.shared.chat

data class ChatPollCreate(
    val question: String,
    val options: List<String>,
    val closesAtMs: Long = 0L
)
