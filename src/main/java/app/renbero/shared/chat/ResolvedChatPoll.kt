/*
 * a poll's tallied option counts, each actor's selected index, and whether it is closed.
 */
package app.renbero.shared.chat

data class ResolvedChatPoll(
    val counts: List<Int>,
    val selectionByActor: Map<String, Int>,
    val closed: Boolean,
)
