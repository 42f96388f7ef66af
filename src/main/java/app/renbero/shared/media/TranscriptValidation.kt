/*
 * Checks transcript metadata and segment lists, throwing IllegalArgumentException through require
 * at the first broken rule. Each check stands alone and can be called in any order.
 */
package app.renbero.shared.media

internal object TranscriptValidation {
    /**
     * matches() needs the whole string to fit, so "en-US" passes and "en_US" fails.
     */
    private val language = Regex("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8})*")
    /**
     * Allows 1 to 64 characters, the first a letter or digit.
     */
    private val engine = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")

    fun requireLanguageTag(value: String) {
        require(language.matches(value)) { "invalid BCP-47 language tag" }
    }

    fun requireEngineId(value: String) {
        require(engine.matches(value)) { "invalid transcription engine id" }
    }

    fun requireSegments(value: List<TranscriptSegment>) {
        require(value.size <= MAX_SEGMENTS) { "too many transcript segments" }
        var previousStart = -1L
        var totalTextBytes = 0L
        // Equal start times pass. The running byte total fails at the first segment that pushes it
        // over the cap.
        value.forEach { segment ->
            require(segment.startMs >= previousStart) { "transcript segments are unsorted" }
            require(segment.endMs <= MAX_DURATION_MS) { "transcript exceeds maximum duration" }
            previousStart = segment.startMs
            totalTextBytes += segment.text.encodeToByteArray().size
            require(totalTextBytes <= MAX_TOTAL_UTF8_BYTES) { "transcript text is too large" }
        }
    }

    const val MAX_SEGMENTS = 4096
    const val MAX_SEGMENT_UTF8_BYTES = 4096
    const val MAX_TOTAL_UTF8_BYTES = 1 * 1024 * 1024
    const val MAX_DURATION_MS = 24L * 60L * 60L * 1000L
}
