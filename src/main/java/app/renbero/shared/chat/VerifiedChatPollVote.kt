/*
 * Carries one poll vote: the actor, the event id, a timestamp in milliseconds and the chosen
 * option index.
 */
package app.renbero.shared.chat

data class VerifiedChatPollVote(
    val actorPeerIdHex: String,
    val eventIdHex: String,
    val timestampMs: Long,
    val optionIndex: Int
)
