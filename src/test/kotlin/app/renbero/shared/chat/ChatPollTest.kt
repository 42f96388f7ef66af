/*
 * Tests ChatPollCodec and ChatPollReducer. Create and vote payloads round-trip, encode refuses
 * polls outside the limits, decode refuses damaged frames, and resolve counts at most one vote per
 * actor. Votes are VerifiedChatPollVote values built from repeated characters, so actor ids and
 * event ids are easy to tell apart.
 */
package app.renbero.shared.chat

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class ChatPollTest {
    /**
     * The poll has three options and closes at 10,000 ms, so the tests resolve it before and after
     * that time.
     */
    private val poll = ChatPollCreate("Lunch?", listOf("Pizza", "Soup", "Salad"), closesAtMs = 10_000)

    private fun vote(actor: Char, event: Char, atMs: Long, option: Int) =
        VerifiedChatPollVote(actor.toString().repeat(16), event.toString().repeat(32), atMs, option)

    @Test
    fun `a poll and its votes cross the wire and resolve`() {
        val create = ChatPollPayload.Create(poll)
        assertEquals(create, ChatPollCodec.decode(ChatPollCodec.encode(create)))
        val ballot = ChatPollPayload.Vote(ChatPollVote(2))
        assertEquals(ballot, ChatPollCodec.decode(ChatPollCodec.encode(ballot)))

        // Actor a chose option 2 and actor b chose option 0, giving counts [1, 0, 1].
        val resolved = ChatPollReducer.resolve(poll, listOf(vote('a', '1', 100, 2), vote('b', '2', 200, 0)), nowMs = 5_000)
        assertEquals(ResolvedChatPoll(listOf(1, 0, 1), mapOf("aaaaaaaaaaaaaaaa" to 2, "bbbbbbbbbbbbbbbb" to 0), closed = false), resolved)
    }

    @Test
    fun `create and vote limits`() {
        fun refused(value: ChatPollCreate) = assertFailsWith<IllegalArgumentException> { ChatPollCodec.encode(ChatPollPayload.Create(value)) }
        // The number of options must lie between 2 and 6, so 1 and 7 are refused. Options that
        // become equal after trimming are refused. A question of 513 characters and an option of
        // 161 characters are refused.
        refused(poll.copy(options = listOf("Only")))
        refused(poll.copy(options = List(7) { "Option $it" }))
        refused(poll.copy(options = listOf("Pizza", " Pizza ")))
        refused(poll.copy(question = "q".repeat(513)))
        refused(poll.copy(options = listOf("a".repeat(161), "b")))
        // With at most six options, valid indexes are 0 to 5, so a vote for 6 cannot be encoded.
        assertFailsWith<IllegalArgumentException> { ChatPollCodec.encode(ChatPollPayload.Vote(ChatPollVote(6))) }

        val raw = ChatPollCodec.encode(ChatPollPayload.Create(poll))
        // A trailing byte and a truncated frame both make decode return null.
        assertNull(ChatPollCodec.decode(raw + 0))
        assertNull(ChatPollCodec.decode(raw.copyOf(raw.size - 1)))
        // Two short hand-built frames that share their first four bytes differ only in their tail,
        // and each is refused.
        assertNull(ChatPollCodec.decode(byteArrayOf(0x43, 0x4F, 0x50, 0x4C, 1, 2, 6)))
        assertNull(ChatPollCodec.decode(byteArrayOf(0x43, 0x4F, 0x50, 0x4C, 1, 3, 0)))
    }

    @Test
    fun `each actor's latest valid vote counts`() {
        // At 5,000 ms, actor a has votes at 100 and 300. The upper-case id is the same actor, and
        // its event id '3' beats '2' at time 300, so option 2 wins. Actor b's vote at 6,000 is
        // later than now and is left out. Actor c's option 3 is out of range. Actor d voted after
        // the poll closed.
        val votes = listOf(
            vote('a', '1', 100, 0),
            vote('a', '2', 300, 1),
            // Same actor in upper case, same time: the larger event id wins the tie.
            VerifiedChatPollVote("AAAAAAAAAAAAAAAA", "3".repeat(32), 300, 2),
            vote('b', '4', 6_000, 0),
            vote('c', '5', 200, 3),
            vote('d', '6', 10_001, 0),
        )
        val early = ChatPollReducer.resolve(poll, votes, nowMs = 5_000)
        assertEquals(listOf(0, 0, 1), early.counts)
        // The surviving selection is keyed by the lower-case actor id, even though the winning
        // vote came from the upper-case form.
        assertEquals(mapOf("aaaaaaaaaaaaaaaa" to 2), early.selectionByActor)

        // At 20,000 ms the poll is closed. Actor b's vote at 6,000 now counts because it came
        // before closing at 10,000, while actor d's vote at 10,001 stays excluded, giving [1, 0,
        // 1].
        val closed = ChatPollReducer.resolve(poll, votes, nowMs = 20_000)
        assertEquals(listOf(1, 0, 1), closed.counts)
        assertEquals(true, closed.closed)
    }
}
