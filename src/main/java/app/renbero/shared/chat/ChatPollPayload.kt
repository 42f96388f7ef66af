/*
 * The two payload kinds the codec reads and writes, each wrapping its data class.
 */
package app.renbero.shared.chat

sealed interface ChatPollPayload {
    data class Create(val value: ChatPollCreate) : ChatPollPayload
    data class Vote(val value: ChatPollVote) : ChatPollPayload
}
