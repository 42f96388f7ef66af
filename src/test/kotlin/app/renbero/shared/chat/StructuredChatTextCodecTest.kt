/*
 * Tests StructuredChatTextCodec, which frames chat text, with an optional 8-byte reply target,
 * behind a fixed header. looksStructured recognises the encoded form. decode returns null for any
 * frame that is truncated, padded, carries an unknown flag or holds bytes it cannot read.
 * legacyReplyText builds a quoted plain-text reply for receivers that lack the structured form.
 */
package app.renbero.shared.chat

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class StructuredChatTextCodecTest {
    @Test
    fun `a reply and a plain text cross the wire`() {
        val reply = StructuredChatText("sure", byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8))
        val raw = StructuredChatTextCodec.encode(reply)
        // The first 16 bytes are a fixed four-byte header, then 1 and 1, then the reply id 1..8,
        // then 0 and 4. Read big-endian, 0 and 4 equal the four-byte length of "sure".
        assertContentEquals(byteArrayOf(0x43, 0x4F, 0x54, 0x58, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 0, 4), raw.copyOf(16))
        assertTrue(StructuredChatTextCodec.looksStructured(raw))
        assertEquals(reply, StructuredChatTextCodec.decode(raw))
        val plain = StructuredChatText("hi")
        // A text with no reply target also round-trips to an equal value.
        assertEquals(plain, StructuredChatTextCodec.decode(StructuredChatTextCodec.encode(plain)))
    }

    @Test
    fun `decode refuses truncated, trailing, flagged and malformed input`() {
        val raw = StructuredChatTextCodec.encode(StructuredChatText("hello"))
        // Removing a byte or adding one must both give null.
        assertNull(StructuredChatTextCodec.decode(raw.copyOf(raw.size - 1)))
        assertNull(StructuredChatTextCodec.decode(raw + 0))
        // Setting byte 5 to 2 and byte 8 to 0xFF are each refused.
        assertNull(StructuredChatTextCodec.decode(raw.copyOf().also { it[5] = 2 }))
        assertNull(StructuredChatTextCodec.decode(raw.copyOf().also { it[8] = 0xFF.toByte() }))
    }

    @Test
    fun `the legacy reply quotes the first preview line`() {
        // Only the first line of the preview is quoted, trimmed and prefixed with "> ", then
        // followed by a newline and the answer. A blank first line gives null, as does an answer
        // of 4,096 characters.
        assertEquals("> first\nanswer", StructuredChatTextCodec.legacyReplyText("  first  \nsecond", "answer"))
        assertNull(StructuredChatTextCodec.legacyReplyText(" \nsecond", "answer"))
        assertNull(StructuredChatTextCodec.legacyReplyText("quote", "x".repeat(4_096)))
    }
}
