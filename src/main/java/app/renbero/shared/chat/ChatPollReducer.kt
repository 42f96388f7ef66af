/*
 * Tallies a poll from verified votes, keeping each actor's latest valid vote. resolve first
 * validates the poll by encoding it. It then filters votes by id format, time and option range,
 * lowercases the ids, keeps one vote per actor and counts the selections. Ties are broken by event
 * id, so the result does not depend on the order of the votes list.
 */
package app.renbero.shared.chat

object ChatPollReducer {
    private val ACTOR_HEX = Regex("[0-9a-f]{16}")
    private val EVENT_HEX = Regex("[0-9a-f]{32}")

    fun resolve(
        create: ChatPollCreate,
        votes: List<VerifiedChatPollVote>,
        nowMs: Long
    ): ResolvedChatPoll {
        require(nowMs >= 0)
        // Encoding validates the poll definition.
        ChatPollCodec.encode(ChatPollPayload.Create(create))
        val latest = linkedMapOf<String, VerifiedChatPollVote>()
        // Ids are lowercased before matching, so uppercase hex is accepted. Votes later than
        // nowMs, or later than a nonzero closesAtMs, are dropped; a vote exactly at closesAtMs
        // still counts.
        votes.asSequence()
            .filter { vote ->
                vote.actorPeerIdHex.lowercase().matches(ACTOR_HEX) &&
                    vote.eventIdHex.lowercase().matches(EVENT_HEX) &&
                    vote.timestampMs in 0..nowMs &&
                    vote.optionIndex in create.options.indices &&
                    (create.closesAtMs == 0L || vote.timestampMs <= create.closesAtMs)
            }
            .map {
                it.copy(
                    actorPeerIdHex = it.actorPeerIdHex.lowercase(),
                    eventIdHex = it.eventIdHex.lowercase()
                )
            }
            .forEach { vote ->
                val current = latest[vote.actorPeerIdHex]
                // A later timestamp wins. On equal timestamps, the lexicographically greater event
                // id wins, so an id ending "b" beats one ending "a" whatever order they arrive in.
                if (current == null ||
                    vote.timestampMs > current.timestampMs ||
                    vote.timestampMs == current.timestampMs &&
                    vote.eventIdHex > current.eventIdHex
                ) {
                    latest[vote.actorPeerIdHex] = vote
                }
            }

        // Sorting by actor id gives the map a fixed iteration order.
        val selections = latest.entries
            .sortedBy { it.key }
            .associate { it.key to it.value.optionIndex }
        val counts = MutableList(create.options.size) { 0 }
        // This indexing cannot go out of range, because the filter kept only indices in
        // create.options.indices.
        selections.values.forEach { counts[it] += 1 }
        // With closesAtMs 1000 and nowMs 1000, the poll is closed, yet a vote timestamped 1000 is
        // still counted.
        return ResolvedChatPoll(
            counts = counts,
            selectionByActor = selections,
            closed = create.closesAtMs != 0L && nowMs >= create.closesAtMs
        )
    }
}
