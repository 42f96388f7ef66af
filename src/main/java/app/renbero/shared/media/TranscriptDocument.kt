/*
 * Holds one transcript of a media file with its source id, hash, language, engine and timed
 * segments. init validates all of these, so any instance that exists has passed the checks.
 * TranscriptCodec builds instances through this constructor, so decoded data meets the same rules.
 * equals and hashCode are written by hand because the data class defaults would compare the hash
 * array by identity.
 */
package app.renbero.shared.media

import app.renbero.shared.file.FileId

data class TranscriptDocument(
    val transcriptId: TranscriptId,
    val sourceFileId: FileId,
    val sourceSha256: ByteArray,
    val mediaKind: MediaKind,
    val languageTag: String,
    val engineId: String,
    val createdAtMs: Long,
    val editedByUser: Boolean,
    val segments: List<TranscriptSegment>
) {
    init {
        require(sourceSha256.size == 32) { "source hash must be SHA-256" }
        require(createdAtMs >= 0) { "invalid transcript creation time" }
        TranscriptValidation.requireLanguageTag(languageTag)
        TranscriptValidation.requireEngineId(engineId)
        TranscriptValidation.requireSegments(segments)
    }

    /**
     * Joins the segment texts in list order, one per line.
     */
    fun plainText(): String = segments.joinToString("\n") { it.text }

    // The hash is compared by content, not by array identity
    override fun equals(other: Any?): Boolean =
        other is TranscriptDocument &&
            transcriptId == other.transcriptId &&
            sourceFileId == other.sourceFileId &&
            sourceSha256.contentEquals(other.sourceSha256) &&
            mediaKind == other.mediaKind &&
            languageTag == other.languageTag &&
            engineId == other.engineId &&
            createdAtMs == other.createdAtMs &&
            editedByUser == other.editedByUser &&
            segments == other.segments

    override fun hashCode(): Int {
        var result = transcriptId.hashCode()
        result = 31 * result + sourceFileId.hashCode()
        result = 31 * result + sourceSha256.contentHashCode()
        result = 31 * result + mediaKind.hashCode()
        result = 31 * result + languageTag.hashCode()
        result = 31 * result + engineId.hashCode()
        result = 31 * result + createdAtMs.hashCode()
        result = 31 * result + editedByUser.hashCode()
        return 31 * result + segments.hashCode()
    }
}
