/*
 * Tests ChatActionCodec's wire form for chat actions: signed round trips, the payload length
 * field, the per-kind payload rules checked when an event is constructed, and decode's refusal of
 * damaged frames. An event is signed by encoding an unsigned copy with an empty signature through
 * encodeForSigning, then signing those bytes with a test Ed25519 key. A verifier rebuilds the same
 * unsigned copy from the decoded fields. Target ids come from chatActionTargetMessageId of an
 * 8-byte logical id, and chatActionLogicalMessageId gives that id back.
 */
package app.renbero.shared.chat

import app.renbero.shared.TestCrypto
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChatActionCodecTest {
    private val actor = TestCrypto.Ed25519Key()
    /**
     * Every event in this class targets this one id, built from the logical id 1..8.
     */
    private val target = chatActionTargetMessageId(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8))

    /**
     * All fields except kind, payload and signature are fixed constants, so each test changes just
     * one thing. The constructor throws IllegalArgumentException when a payload breaks its kind's
     * rule.
     */
    private fun action(kind: ChatActionKind, payload: ByteArray, signature: ByteArray = ByteArray(0)) =
        ChatActionEvent(ByteArray(16) { 9 }, target, ByteArray(8) { 1 }, ByteArray(8) { 2 }, 1_700_000_000_000, kind, payload, signature)

    /**
     * Signs the encodeForSigning bytes of the empty-signature event, then rebuilds the event with
     * that signature.
     */
    private fun signed(kind: ChatActionKind, payload: ByteArray) =
        action(kind, payload, actor.sign(ChatActionCodec.encodeForSigning(action(kind, payload))))

    @Test
    fun `a signed action crosses the wire and verifies`() {
        val event = signed(ChatActionKind.REACTION_SET, "👍".encodeToByteArray())
        val decoded = ChatActionCodec.decode(ChatActionCodec.encode(event))!!
        assertEquals(event, decoded)
        // Rebuilding the unsigned event from the helper works because every field other than kind
        // and payload is the same constant the signer used.
        val unsigned = action(decoded.kind, decoded.payload)
        assertTrue(TestCrypto.verify(actor.publicKey, ChatActionCodec.encodeForSigning(unsigned), decoded.signature))
        assertContentEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8), chatActionLogicalMessageId(decoded.targetMessageId))
    }

    @Test
    fun `an edit of 300 bytes encodes its two-byte length`() {
        val event = signed(ChatActionKind.EDIT_TEXT, ByteArray(300) { 'a'.code.toByte() })
        val raw = ChatActionCodec.encode(event)
        // The frame is 64 bytes before the payload, 300 payload bytes, then a 64-byte signature.
        assertEquals(64 + 300 + 64, raw.size)
        // Offsets 62 and 63 hold the payload length big-endian: 300 = 0x012C.
        assertContentEquals(byteArrayOf(0x01, 0x2C), raw.copyOfRange(62, 64))
        assertEquals(event, ChatActionCodec.decode(raw))
    }

    @Test
    fun `each kind holds its payload rules`() {
        fun refused(kind: ChatActionKind, payload: ByteArray) =
            assertFailsWith<IllegalArgumentException> { action(kind, payload) }
        action(ChatActionKind.REACTION_REMOVE, ByteArray(32) { 'x'.code.toByte() })
        refused(ChatActionKind.REACTION_SET, ByteArray(33) { 'x'.code.toByte() })
        refused(ChatActionKind.EDIT_TEXT, "a\u0000b".encodeToByteArray())
        refused(ChatActionKind.DELETE_FOR_EVERYONE, ByteArray(0))
        action(ChatActionKind.PIN_STATE, byteArrayOf(1))
        refused(ChatActionKind.PIN_STATE, byteArrayOf(2))
        action(ChatActionKind.DISAPPEARING_POLICY, byteArrayOf(0, 1, 0x51, 0x80.toByte()))
        refused(ChatActionKind.DISAPPEARING_POLICY, byteArrayOf(0, 0, 0x0E, 0x10))
    }

    @Test
    fun `decode refuses truncated, trailing, unknown-kind and non-canonical frames`() {
        // A PIN_STATE frame with a one-byte payload of 0 is the base for each damaged copy.
        val raw = ChatActionCodec.encode(signed(ChatActionKind.PIN_STATE, byteArrayOf(0)))
        // Removing the last byte and appending one extra byte must both make decode return null
        // rather than throw.
        assertNull(ChatActionCodec.decode(raw.copyOf(raw.size - 1)))
        assertNull(ChatActionCodec.decode(raw + 0))
        // Per the test's name, setting byte 5 to 7 gives an unknown kind and setting byte 4 to 2
        // gives a non-canonical frame, and decode refuses both.
        assertNull(ChatActionCodec.decode(raw.copyOf().also { it[5] = 7 }))
        assertNull(ChatActionCodec.decode(raw.copyOf().also { it[4] = 2 }))
        val edit = ChatActionCodec.encode(signed(ChatActionKind.EDIT_TEXT, "ab".encodeToByteArray()))
        // 0xC3 starts a two-byte UTF-8 sequence but 0x28 is not a continuation byte, so the edit
        // text at payload offset 64 is no longer valid UTF-8.
        assertNull(ChatActionCodec.decode(edit.copyOf().also { it[64] = 0xC3.toByte(); it[65] = 0x28 }))
        // A negative timestamp: the top bit of the i64 field set.
        assertNull(ChatActionCodec.decode(raw.copyOf().also { it[54] = 0x80.toByte() }))
    }

    @Test
    fun `a tampered target id gives no logical id`() {
        // Changing byte 15 of the target id makes the logical id unrecoverable, and so does
        // cutting the target to its first 8 bytes. The target therefore carries more than the bare
        // logical id.
        assertNull(chatActionLogicalMessageId(target.copyOf().also { it[15] = (it[15] + 1).toByte() }))
        assertNull(chatActionLogicalMessageId(target.copyOf(8)))
    }
}
