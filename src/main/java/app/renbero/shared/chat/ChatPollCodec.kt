/*
 * Converts poll creation and vote payloads to and from a binary form, rejecting anything that
 * fails validation. encode writes a header (magic bytes, version), then a kind byte and that
 * kind's fields through PollWriter. decode reads the same layout through PollReader, validates it,
 * then re-encodes and compares, so it accepts only the exact bytes encode would produce. Both
 * directions share validateCreate and the limits below, so changing a limit or the field order
 * changes what both sides accept.
 */
package app.renbero.shared.chat

object ChatPollCodec {
    /**
     * Byte limits: encode checks the whole payload after writing, and decode checks it before
     * reading.
     */
    const val MAX_PAYLOAD_BYTES = 2_048
    const val MAX_QUESTION_BYTES = 512
    const val MAX_OPTION_BYTES = 160
    const val MIN_OPTIONS = 2
    const val MAX_OPTIONS = 6

    private const val VERSION = 1
    private const val KIND_CREATE = 1
    private const val KIND_VOTE = 2
    private const val HEADER_BYTES = 7
    private val MAGIC = byteArrayOf(0x43, 0x4F, 0x50, 0x4C)

    fun encode(payload: ChatPollPayload): ByteArray {
        val writer = PollWriter()
        writer.bytes(MAGIC).u8(VERSION)
        when (payload) {
            is ChatPollPayload.Create -> {
                validateCreate(payload.value)
                writer.u8(KIND_CREATE).i64(payload.value.closesAtMs)
                writer.text(payload.value.question, MAX_QUESTION_BYTES)
                writer.u8(payload.value.options.size)
                payload.value.options.forEach { writer.text(it, MAX_OPTION_BYTES) }
            }

            is ChatPollPayload.Vote -> {
                // The codec does not know the poll, so this only bounds the index by MAX_OPTIONS;
                // the reducer checks it against the real option count.
                require(payload.value.optionIndex in 0 until MAX_OPTIONS)
                writer.u8(KIND_VOTE).u8(payload.value.optionIndex)
            }
        }
        val encoded = writer.toByteArray()
        // Like each require here, a violation throws IllegalArgumentException, so callers of
        // encode must handle it.
        require(encoded.size <= MAX_PAYLOAD_BYTES)
        return encoded
    }

    fun decode(bytes: ByteArray): ChatPollPayload? {
        return try {
            // Input outside the size bounds is rejected before any parsing starts.
            if (bytes.size !in HEADER_BYTES..MAX_PAYLOAD_BYTES) return null
            val reader = PollReader(bytes)
            if (!reader.bytes(MAGIC.size).contentEquals(MAGIC) ||
                reader.u8() != VERSION
            ) {
                return null
            }
            val payload = when (reader.u8()) {
                KIND_CREATE -> {
                    val closesAt = reader.i64()
                    val question = reader.text(MAX_QUESTION_BYTES)
                    // The option count is not range-checked until validateCreate runs, after every
                    // option has been read.
                    val count = reader.u8()
                    val options = ArrayList<String>(count)
                    repeat(count) { options += reader.text(MAX_OPTION_BYTES) }
                    ChatPollPayload.Create(ChatPollCreate(question, options, closesAt))
                }

                KIND_VOTE -> ChatPollPayload.Vote(ChatPollVote(reader.u8()))
                else -> return null
            }
            // Trailing bytes after the last field make the payload invalid.
            if (!reader.finished()) return null
            when (payload) {
                is ChatPollPayload.Create -> validateCreate(payload.value)
                is ChatPollPayload.Vote -> require(payload.value.optionIndex in 0 until MAX_OPTIONS)
            }
            // Only the canonical encoding of a payload is accepted.
            if (!encode(payload).contentEquals(bytes)) return null
            payload
        } catch (e: Exception) {
            null
        }
    }

    private fun validateCreate(value: ChatPollCreate) {
        require(value.closesAtMs >= 0)
        require(value.options.size in MIN_OPTIONS..MAX_OPTIONS)
        validateText(value.question, MAX_QUESTION_BYTES)
        value.options.forEach { validateText(it, MAX_OPTION_BYTES) }
        // Options that are equal after trimming count as duplicates, so "Yes" and " Yes" are
        // rejected even though both are stored untrimmed.
        require(value.options.map { it.trim() }.distinct().size == value.options.size) {
            "duplicate poll option"
        }
    }

    private fun validateText(value: String, maximum: Int) {
        val bytes = value.encodeToByteArray()
        // Length is measured in UTF-8 bytes, so "é" counts as 2; blank text and text containing
        // NUL are rejected.
        require(value.isNotBlank() && bytes.size in 1..maximum && '\u0000' !in value)
        // The round trip rejects strings with lone surrogates, because those do not come back
        // unchanged from UTF-8 encoding.
        require(bytes.decodeToString(throwOnInvalidSequence = true) == value)
    }
}
