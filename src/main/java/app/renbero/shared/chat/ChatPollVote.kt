/*
 * Carries only the chosen option index; the voter and the time come from VerifiedChatPollVote in
 * the reducer.
 */
package app.renbero.shared.chat

data class ChatPollVote(val optionIndex: Int)
