/*
 * Sends a TranscriptDocument through TranscriptCodec and back, and checks both the byte layout and
 * the refusals. The helper fixes every field except the segments and the language tag, so sizes
 * vary only with the tag, the segment count and the segment text.
 */
package app.renbero.shared.media

import app.renbero.shared.file.FileId
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class TranscriptCodecTest {
    private fun document(segments: List<TranscriptSegment>, language: String = "en-US") = TranscriptDocument(
        transcriptId = TranscriptId(ByteArray(16) { 1 }),
        sourceFileId = FileId(ByteArray(16) { 2 }),
        sourceSha256 = ByteArray(32) { 3 },
        mediaKind = MediaKind.AUDIO,
        languageTag = language,
        engineId = "whisper.tiny",
        createdAtMs = 1_000,
        editedByUser = true,
        segments = segments,
    )

    private val hello = document(
        listOf(
            TranscriptSegment(0, 900, "Hello", confidenceMicros = 950_000),
            TranscriptSegment(900, 2_000, "world"),
        ),
    )

    @Test
    fun `a transcript crosses the wire with and without confidences`() {
        val raw = TranscriptCodec.encode(hello)
        // The size is 81 fixed bytes, the 5-byte "en-US", the 12-byte engine id, two 22-byte
        // segment records and 10 text bytes. The segment without a confidence still takes a full
        // record.
        assertEquals(81 + 5 + 12 + 2 * 22 + 10, raw.size)
        assertEquals(hello, TranscriptCodec.decode(raw))
        // plainText joins the segment texts with a newline.
        assertEquals("Hello\nworld", TranscriptCodec.decode(raw)!!.plainText())
    }

    @Test
    fun `long segments and many segments encode their two-byte lengths`() {
        val long = document(listOf(TranscriptSegment(0, 10, "s".repeat(300))))
        val raw = TranscriptCodec.encode(long)
        assertEquals(81 + 5 + 12 + 22 + 300, raw.size)
        // Segments start at byte 98 = 81 + 5 + 12. Within a segment, bytes 16–19 hold the
        // confidence and bytes 20–21 the text length (0x012C = 300), and the text starts at byte
        // 22.
        assertContentEquals(byteArrayOf(0x01, 0x2C), raw.copyOfRange(98 + 20, 98 + 22))
        assertEquals(long, TranscriptCodec.decode(raw))

        val many = document(List(300) { TranscriptSegment(it * 10L, it * 10L + 5, "w") })
        val manyRaw = TranscriptCodec.encode(many)
        // The segment count is the 2-byte field at bytes 79–80, here 300.
        assertContentEquals(byteArrayOf(0x01, 0x2C), manyRaw.copyOfRange(79, 81))
        assertEquals(many, TranscriptCodec.decode(manyRaw))
    }

    @Test
    fun `bad flags, confidences, order, tags and text are refused`() {
        val raw = TranscriptCodec.encode(hello)
        // A value of 2 in byte 3 is refused as a bad flag.
        assertNull(TranscriptCodec.decode(raw.copyOf().also { it[3] = 2 }))
        // The first segment's confidence set to 1_000_001.
        assertNull(TranscriptCodec.decode(raw.copyOf().also { byteArrayOf(0, 0x0F, 0x42, 0x41).copyInto(it, 98 + 16) }))
        // 0xC3 followed by 0x28 at the start of the first text is not valid UTF-8.
        assertNull(TranscriptCodec.decode(raw.copyOf().also { it[98 + 22] = 0xC3.toByte(); it[98 + 23] = 0x28 }))
        assertNull(TranscriptCodec.decode(raw + 0))
        assertFailsWith<IllegalArgumentException> {
            // Segments must be in time order, and the language tag must be well formed.
            document(listOf(TranscriptSegment(500, 900, "b"), TranscriptSegment(0, 400, "a")))
        }
        assertFailsWith<IllegalArgumentException> { document(hello.segments, language = "english!") }
    }
}
