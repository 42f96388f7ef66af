/*
 * Sends one MediaAttachmentDescriptor per MediaKind through MediaAttachmentCodec and back. It also
 * checks that construction enforces rules for each kind, and it patches single bytes of an encoded
 * image to show that decode returns null.
 */
package app.renbero.shared.media

import app.renbero.shared.file.FileId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class MediaAttachmentCodecTest {
    private val fileId = FileId(ByteArray(16) { 4 })

    /**
     * All descriptors share one file id and are marked metadataStripped, so only kind, MIME type,
     * duration, size, audio flag and waveform vary.
     */
    private fun descriptor(
        kind: MediaKind,
        mime: String,
        durationMs: Long = 0,
        width: Int = 0,
        height: Int = 0,
        hasAudio: Boolean = false,
        waveform: ByteArray = ByteArray(0),
    ) = MediaAttachmentDescriptor(fileId, kind, mime, durationMs, width, height, hasAudio, metadataStripped = true, waveformPeaks = waveform)

    private val image = descriptor(MediaKind.IMAGE, "image/png", width = 640, height = 480)

    @Test
    fun `one descriptor of each kind crosses the wire`() {
        // Only the audio descriptor carries waveform peaks, 256 bytes of them, and it has no width
        // or height.
        listOf(
            image,
            descriptor(MediaKind.VIDEO, "video/mp4", 5_000, 1920, 1080, hasAudio = true),
            descriptor(MediaKind.AUDIO, "audio/ogg", 3_000, hasAudio = true, waveform = ByteArray(256) { it.toByte() }),
            descriptor(MediaKind.VIDEO_CIRCLE, "video/mp4", 20_000, 480, 480, hasAudio = true),
            descriptor(MediaKind.DOCUMENT, "application/pdf"),
            descriptor(MediaKind.OTHER, "application/octet-stream"),
        ).forEach { assertEquals(it, MediaAttachmentCodec.decode(MediaAttachmentCodec.encode(it))) }
    }

    @Test
    fun `each kind keeps its own rules`() {
        // Audio may not have a width or height. A circle video must be square, and 200 × 200 is
        // refused while 480 × 480 passes. A document has no duration, and an image rejects a video
        // MIME type.
        assertFailsWith<IllegalArgumentException> { descriptor(MediaKind.AUDIO, "audio/ogg", 3_000, 10, 10, hasAudio = true) }
        assertFailsWith<IllegalArgumentException> { descriptor(MediaKind.VIDEO_CIRCLE, "video/mp4", 20_000, 480, 640, hasAudio = true) }
        assertFailsWith<IllegalArgumentException> { descriptor(MediaKind.VIDEO_CIRCLE, "video/mp4", 20_000, 200, 200, hasAudio = true) }
        assertFailsWith<IllegalArgumentException> { descriptor(MediaKind.DOCUMENT, "application/pdf", durationMs = 1) }
        assertFailsWith<IllegalArgumentException> { descriptor(MediaKind.IMAGE, "video/mp4", width = 1, height = 1) }
    }

    @Test
    fun `decode refuses unknown flags, kinds, trailing bytes and malformed MIME`() {
        val raw = MediaAttachmentCodec.encode(image)
        // Byte 20 is a flags byte that refuses 0x06, and byte 19 a kind byte that refuses 6. An
        // 0xFF at byte 40, inside the MIME text, is refused, as is one trailing byte.
        assertNull(MediaAttachmentCodec.decode(raw.copyOf().also { it[20] = 0x06 }))
        assertNull(MediaAttachmentCodec.decode(raw.copyOf().also { it[19] = 6 }))
        assertNull(MediaAttachmentCodec.decode(raw + 0))
        assertNull(MediaAttachmentCodec.decode(raw.copyOf().also { it[40] = 0xFF.toByte() }))
    }
}
