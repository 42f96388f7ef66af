/*
 * Holds one timed span of transcript text with an optional confidence in 0..1_000_000.
 * Construction rejects negative starts, zero or negative lengths, empty or oversize text, and NUL
 * characters.
 */
package app.renbero.shared.media

data class TranscriptSegment(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val confidenceMicros: Int? = null
) {
    init {
        require(startMs >= 0 && endMs > startMs) { "invalid transcript segment interval" }
        // Counts the text length in UTF-8 bytes, not characters, because that is how the codec
        // stores it.
        val encodedLength = text.encodeToByteArray().size
        require(encodedLength in 1..TranscriptValidation.MAX_SEGMENT_UTF8_BYTES) {
            "invalid transcript segment text"
        }
        require(!text.contains('\u0000')) { "transcript segment contains NUL" }
        require(confidenceMicros == null || confidenceMicros in 0..1_000_000) { "invalid confidence" }
    }
}
