/*
 * Holds the metadata for one media attachment and rejects, in its init block, any values that do
 * not fit the kind. The shared range checks run first, then a when over kind adds the rules for
 * each kind. MediaAttachmentCodec.decode builds instances through this constructor, so these
 * checks also reject malformed decoded data. equals and hashCode are written by hand so the
 * waveform array is compared by content.
 */
package app.renbero.shared.media

import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileProtocolValidation

// Beschreibung eines Medienanhangs.
//
// Der Konstruktor prueft, dass MIME-Typ, Dauer, Abmessungen, Tonspur und
// Wellenform zur angegebenen Art passen.

data class MediaAttachmentDescriptor(
    val fileId: FileId,
    val kind: MediaKind,
    // Erkannter MIME-Typ; bei Bild, Audio und Video muss er zur Art passen.
    val detectedMime: String,
    val durationMs: Long,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val hasAudio: Boolean,
    val metadataStripped: Boolean,
    val waveformPeaks: ByteArray = ByteArray(0),
) {
    init {
        FileProtocolValidation.requireMime(detectedMime)
        // Allowed range is 0 to 24 hours inclusive. A negative value, such as one decoded from an
        // 8-byte field with the top bit set, fails here.
        require(0L <= durationMs && durationMs <= MediaAttachmentValidation.MAX_MEDIA_DURATION_MS) {
            "invalid media duration"
        }
        require(0 <= pixelWidth && pixelWidth <= MediaAttachmentValidation.MAX_PIXEL_DIMENSION) {
            "invalid media width"
        }
        require(0 <= pixelHeight && pixelHeight <= MediaAttachmentValidation.MAX_PIXEL_DIMENSION) {
            "invalid media height"
        }
        require(waveformPeaks.size <= MediaAttachmentValidation.MAX_WAVEFORM_PEAKS) {
            "waveform is too large"
        }
        when (kind) {
            MediaKind.IMAGE -> {
                require(detectedMime.startsWith("image/") && durationMs == 0L)
                require(pixelWidth > 0 && pixelHeight > 0)
            }
            MediaKind.AUDIO -> {
                require(detectedMime.startsWith("audio/") && durationMs > 0L)
                // Audio has no picture, so both dimensions must be zero and hasAudio must be true.
                require(pixelWidth == 0 && pixelHeight == 0 && hasAudio)
            }
            MediaKind.VIDEO -> {
                require(detectedMime.startsWith("video/") && durationMs > 0L)
                require(pixelWidth > 0 && pixelHeight > 0)
            }
            MediaKind.VIDEO_CIRCLE -> {
                require(detectedMime.startsWith("video/") &&
                    durationMs in 1..MediaAttachmentValidation.MAX_CIRCLE_DURATION_MS)
                // Must be square with each side from 240 to 1080 pixels. For example, 480 by 480
                // passes and 480 by 360 fails.
                require(pixelWidth == pixelHeight &&
                    pixelWidth in MediaAttachmentValidation.MIN_CIRCLE_PIXELS..
                        MediaAttachmentValidation.MAX_CIRCLE_PIXELS)
                require(hasAudio) { "video circle must carry its audio track" }
            }
            // These kinds take no duration, dimensions or waveform. hasAudio is not checked for
            // them.
            MediaKind.DOCUMENT, MediaKind.OTHER -> {
                require(durationMs == 0L && pixelWidth == 0 &&
                    pixelHeight == 0 && waveformPeaks.isEmpty())
            }
        }
    }

    /**
     * A generated data-class equals would compare the ByteArray by reference, so waveformPeaks is
     * compared with contentEquals.
     */
    override fun equals(other: Any?): Boolean =
        other is MediaAttachmentDescriptor &&
            fileId == other.fileId &&
            kind == other.kind &&
            detectedMime == other.detectedMime &&
            durationMs == other.durationMs &&
            pixelWidth == other.pixelWidth &&
            pixelHeight == other.pixelHeight &&
            hasAudio == other.hasAudio &&
            metadataStripped == other.metadataStripped &&
            waveformPeaks.contentEquals(other.waveformPeaks)

    override fun hashCode(): Int {
        var result = fileId.hashCode()
        result = 31 * result + kind.hashCode()
        result = 31 * result + detectedMime.hashCode()
        result = 31 * result + durationMs.hashCode()
        result = 31 * result + pixelWidth
        result = 31 * result + pixelHeight
        result = 31 * result + hasAudio.hashCode()
        result = 31 * result + metadataStripped.hashCode()
        // contentHashCode keeps the hash consistent with the content-based equals.
        return 31 * result + waveformPeaks.contentHashCode()
    }
}
