/*
 * Exercises LanChatCodec on Text, Ack, Action and StructuredText messages. Each message is built
 * with an empty signature, its encodeForSigning bytes are signed with a test Ed25519 key, and it
 * is rebuilt with that signature before encode. Decoding must return the same kind, re-encode to
 * the same bytes and keep a signature that verifies. Any damaged, padded or inconsistent frame
 * must decode to null.
 */
package app.renbero.shared.lan

import app.renbero.shared.TestCrypto
import app.renbero.shared.chat.ChatActionCodec
import app.renbero.shared.chat.ChatActionEvent
import app.renbero.shared.chat.ChatActionKind
import app.renbero.shared.chat.StructuredChatText
import app.renbero.shared.chat.StructuredChatTextCodec
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LanChatCodecTest {
    private val sender = TestCrypto.Ed25519Key()
    /**
     * The transport id wraps an 8-byte logical id, which lanChatLogicalMessageId later recovers.
     */
    private val messageId = lanChatTransportMessageId(byteArrayOf(10, 20, 30, 40, 50, 60, 70, 80))
    private val senderId = ByteArray(8) { 1 }
    private val recipientId = ByteArray(8) { 2 }

    /** Builds the message unsigned, signs its signing bytes and builds it again with the signature. */
    private fun signed(build: (ByteArray) -> LanChatMessage): LanChatMessage =
        build(sender.sign(LanChatCodec.encodeForSigning(build(ByteArray(0)))))

    private fun text(value: String) = signed { LanChatMessage.Text(messageId, senderId, recipientId, 1_000, value, it) }

    /**
     * Signs a ChatActionEvent the same way as the messages. actor defaults to the envelope's
     * sender, and passing another actor lets the mismatch test reach the Action check.
     */
    private fun chatAction(payloadBytes: Int, actor: ByteArray = senderId): ByteArray {
        fun event(signature: ByteArray) = ChatActionEvent(
            messageId, ByteArray(16) { 3 }, actor, recipientId, 1_000,
            ChatActionKind.EDIT_TEXT, ByteArray(payloadBytes) { 'e'.code.toByte() }, signature,
        )
        return ChatActionCodec.encode(event(sender.sign(ChatActionCodec.encodeForSigning(event(ByteArray(0))))))
    }

    @Test
    fun `each kind is signed, crosses the wire and verifies`() {
        val builders = listOf<(ByteArray) -> LanChatMessage>(
            { LanChatMessage.Text(messageId, senderId, recipientId, 1_000, "hi", it) },
            { LanChatMessage.Ack(messageId, senderId, recipientId, 1_000, it) },
            { LanChatMessage.Action(messageId, senderId, recipientId, 1_000, chatAction(4), it) },
            {
                LanChatMessage.StructuredText(
                    messageId, senderId, recipientId, 1_000,
                    StructuredChatTextCodec.encode(StructuredChatText("re", ByteArray(8))), it,
                )
            },
        )
        builders.forEach { build ->
            val signingBytes = LanChatCodec.encodeForSigning(build(ByteArray(0)))
            val raw = LanChatCodec.encode(build(sender.sign(signingBytes)))
            val decoded = LanChatCodec.decode(raw)!!
            assertEquals(build(ByteArray(0))::class, decoded::class)
            assertContentEquals(raw, LanChatCodec.encode(decoded))
            assertTrue(TestCrypto.verify(sender.publicKey, signingBytes, decoded.signature))
        }
        // 114 bytes is 46 header bytes, a 2-byte length, the 2 text bytes and a 64-byte signature,
        // the same layout traced in the next test.
        assertEquals(114, LanChatCodec.encode(text("hi")).size)
        assertContentEquals(byteArrayOf(10, 20, 30, 40, 50, 60, 70, 80), lanChatLogicalMessageId(messageId))
        // Changing byte 8 of the transport id makes lanChatLogicalMessageId return null, even
        // though the first 8 bytes are untouched.
        assertNull(lanChatLogicalMessageId(messageId.copyOf().also { it[8] = 0 }))
    }

    @Test
    fun `lengths of 256 bytes or more encode in two bytes`() {
        val long = text("t".repeat(300))
        val raw = LanChatCodec.encode(long)
        // The 300-byte text follows the 46 header bytes and the length 0x01 0x2C (1 × 256 + 44 =
        // 300), and the 64-byte signature comes last.
        assertEquals(46 + 2 + 300 + 64, raw.size)
        assertContentEquals(byteArrayOf(0x01, 0x2C), raw.copyOfRange(46, 48))
        assertEquals("t".repeat(300), (LanChatCodec.decode(raw) as LanChatMessage.Text).text)

        // An action with a 128-byte edit payload nests the whole signed event and must survive
        // decode and re-encode byte for byte.
        val action = signed { LanChatMessage.Action(messageId, senderId, recipientId, 1_000, chatAction(128), it) }
        assertContentEquals(LanChatCodec.encode(action), LanChatCodec.encode(LanChatCodec.decode(LanChatCodec.encode(action))!!))
    }

    @Test
    fun `an action whose event disagrees with its envelope is refused`() {
        assertFailsWith<IllegalArgumentException> {
            // The event's actor differs from the envelope's senderId, so the Action constructor
            // throws, and it does so even with an empty signature.
            LanChatMessage.Action(messageId, senderId, recipientId, 1_000, chatAction(4, actor = ByteArray(8) { 7 }), ByteArray(0))
        }
    }

    @Test
    fun `decode refuses tampered, trailing and malformed frames`() {
        val raw = LanChatCodec.encode(text("hi"))
        assertNull(LanChatCodec.decode(raw + 0))
        assertNull(LanChatCodec.decode(raw.copyOf(raw.size - 1)))
        // A trailing byte, a one-byte cut or a type byte of 9 each give null.
        assertNull(LanChatCodec.decode(raw.copyOf().also { it[5] = 9 }))
        // Sender equal to the recipient.
        assertNull(LanChatCodec.decode(raw.copyOf().also { recipientId.copyInto(it, 22) }))
        // Bytes 48–49 are the text "hi" after the header and the 2-byte length. 0xC3 followed by
        // 0x28 is not valid UTF-8, so the text cannot be decoded.
        val malformed = raw.copyOf().also { it[48] = 0xC3.toByte(); it[49] = 0x28 }
        assertNull(LanChatCodec.decode(malformed))
        // The same bad chat body inside a hand-built application header, with version 1 and type
        // 4, still gives null at the application layer.
        assertNull(LanApplicationCodec.decode(byteArrayOf(0x43, 0x4f, 0x41, 0x50, 1, 4) + malformed))
    }
}
