/*
 * Converts a TranscriptDocument to and from a big-endian byte layout. The layout is a fixed
 * 81-byte header, then the language and engine strings, then each segment's start, end,
 * confidence, length and UTF-8 text. encode computes the exact size first, and the private Writer
 * fills it in order. decode walks the same order through the private Reader. No field tags are
 * stored, so both methods must list the fields in the same order. decode returns null for
 * malformed input instead of throwing.
 */
package app.renbero.shared.media

import app.renbero.shared.file.FileId

object TranscriptCodec {
    private const val MAGIC_1 = 0x43
    private const val MAGIC_2 = 0x54
    private const val VERSION = 1
    private const val FLAG_EDITED = 1
    /**
     * Written in place of a null confidence, and mapped back to null by decode, which is why it
     * lies outside 0..1_000_000.
     */
    private const val NO_CONFIDENCE = -1
    private const val PREFIX_BYTES = 4

    fun encode(document: TranscriptDocument): ByteArray {
        val language = document.languageTag.encodeToByteArray()
        val engine = document.engineId.encodeToByteArray()
        val segmentBytes = document.segments.map { it.text.encodeToByteArray() }
        // This is the exact output size, so that result() can confirm every byte was written.
        // Example: language "en", a 5-byte engine id and one segment with text "hi" gives 81 + 2 +
        // 5 + 22 + 2 = 112 bytes. Each segment adds 22 bytes for its two longs, int and length
        // short.
        val total = PREFIX_BYTES + 16 + 16 + 32 + Long.SIZE_BYTES + 1 + 1 + 1 +
            Short.SIZE_BYTES + language.size + engine.size +
            document.segments.size * (2 * Long.SIZE_BYTES + Int.SIZE_BYTES + Short.SIZE_BYTES) +
            segmentBytes.sumOf { it.size }
        val writer = Writer(total)
        writer.u8(MAGIC_1)
        writer.u8(MAGIC_2)
        writer.u8(VERSION)
        writer.u8(if (document.editedByUser) FLAG_EDITED else 0)
        writer.bytes(document.transcriptId.copyBytes())
        writer.bytes(document.sourceFileId.copyBytes())
        writer.bytes(document.sourceSha256)
        writer.i64(document.createdAtMs)
        // The enum ordinal is stored, so reordering or inserting MediaKind entries changes how
        // existing bytes decode.
        writer.u8(document.mediaKind.ordinal)
        // Because of the u8 and u16 length fields, Writer throws IllegalArgumentException if the
        // language or engine id exceeds 255 bytes, the segment count exceeds 65535, or a segment
        // text exceeds 65535 bytes.
        writer.u8(language.size)
        writer.u8(engine.size)
        writer.u16(document.segments.size)
        writer.bytes(language)
        writer.bytes(engine)
        document.segments.forEachIndexed { index, segment ->
            writer.i64(segment.startMs)
            writer.i64(segment.endMs)
            writer.i32(segment.confidenceMicros ?: NO_CONFIDENCE)
            writer.u16(segmentBytes[index].size)
            writer.bytes(segmentBytes[index])
        }
        return writer.result()
    }

    fun decode(raw: ByteArray): TranscriptDocument? {
        // Size of the fixed header before the variable-length parts
        val fixed = PREFIX_BYTES + 16 + 16 + 32 + Long.SIZE_BYTES + 1 + 1 + 1 + Short.SIZE_BYTES
        // Input shorter than the fixed header cannot hold a document, so it is rejected before any
        // reading.
        if (raw.size < fixed) return null
        return try {
            val reader = Reader(raw)
            if (reader.u8() != MAGIC_1 || reader.u8() != MAGIC_2 || reader.u8() != VERSION) return null
            val flags = reader.u8()
            // Any bit other than the edited flag rejects the input; for example, flags 3 masked
            // with the inverted flag gives 2, so decode returns null.
            if ((flags and FLAG_EDITED.inv()) != 0) return null
            val transcriptId = TranscriptId(reader.bytes(16))
            val fileId = FileId(reader.bytes(16))
            val sourceHash = reader.bytes(32)
            val createdAt = reader.i64()
            val kind = MediaKind.entries.getOrNull(reader.u8()) ?: return null
            val languageSize = reader.u8()
            val engineSize = reader.u8()
            val segmentCount = reader.u16()
            // The count is checked before it is used to size the ArrayList.
            if (segmentCount > TranscriptValidation.MAX_SEGMENTS) return null
            val language = reader.bytes(languageSize).decodeToString(throwOnInvalidSequence = true)
            val engine = reader.bytes(engineSize).decodeToString(throwOnInvalidSequence = true)
            val segments = ArrayList<TranscriptSegment>(segmentCount)
            repeat(segmentCount) {
                val start = reader.i64()
                val end = reader.i64()
                val confidenceRaw = reader.i32()
                // The return null below is a non-local return from decode, because repeat is
                // inline.
                val confidence = when {
                    confidenceRaw == NO_CONFIDENCE -> null
                    confidenceRaw in 0..1_000_000 -> confidenceRaw
                    else -> return null
                }
                val textSize = reader.u16()
                segments += TranscriptSegment(
                    startMs = start,
                    endMs = end,
                    text = reader.bytes(textSize).decodeToString(throwOnInvalidSequence = true),
                    confidenceMicros = confidence
                )
            }
            // Bytes left after the last segment reject the input, so the whole array must be
            // consumed.
            if (!reader.finished()) return null
            // The require checks in the constructors run here and inside the segment loop, and
            // their IllegalArgumentException is caught below and turned into null.
            TranscriptDocument(
                transcriptId = transcriptId,
                sourceFileId = fileId,
                sourceSha256 = sourceHash,
                mediaKind = kind,
                languageTag = language,
                engineId = engine,
                createdAtMs = createdAt,
                editedByUser = (flags and FLAG_EDITED) != 0,
                segments = segments
            )
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: IndexOutOfBoundsException) {
            // Reader.u8 past the end of the array throws ArrayIndexOutOfBoundsException, which is
            // a subtype of this exception.
            null
        } catch (e: CharacterCodingException) {
            // decodeToString raises this for invalid UTF-8 because throwOnInvalidSequence is true.
            null
        }
    }

    /**
     * Fills a fixed-size array from front to back and never grows it, so writing past the end
     * throws.
     */
    private class Writer(size: Int) {
        private val value = ByteArray(size)
        private var offset = 0

        fun u8(number: Int) {
            require(number in 0..0xFF)
            value[offset++] = number.toByte()
        }

        fun u16(number: Int) {
            require(number in 0..0xFFFF)
            u8(number ushr 8)
            u8(number and 0xFF)
        }

        fun i32(number: Int) {
            // Writes big-endian, with shifts of 24, 16, 8 and 0, so -1 (NO_CONFIDENCE) becomes
            // four 0xFF bytes.
            repeat(Int.SIZE_BYTES) { u8((number ushr (24 - it * 8)) and 0xFF) }
        }

        fun i64(number: Long) {
            repeat(Long.SIZE_BYTES) { u8(((number ushr (56 - it * 8)) and 0xFF).toInt()) }
        }

        fun bytes(bytes: ByteArray) {
            require(offset + bytes.size <= value.size)
            bytes.copyInto(value, offset)
            offset += bytes.size
        }

        fun result(): ByteArray {
            // Fails if the size computed in encode does not match what was written.
            require(offset == value.size)
            return value
        }
    }

    /**
     * Reads in the same big-endian order that Writer writes, and reading past the end throws
     * instead of returning a partial value.
     */
    private class Reader(private val value: ByteArray) {
        private var offset = 0

        fun u8(): Int = value[offset++].toInt() and 0xFF
        fun u16(): Int = (u8() shl 8) or u8()
        /**
         * Shifting the first byte into the top bits restores the sign, so four 0xFF bytes read
         * back as -1.
         */
        fun i32(): Int = (u8() shl 24) or (u8() shl 16) or (u8() shl 8) or u8()
        fun i64(): Long {
            var result = 0L
            repeat(8) { result = (result shl 8) or u8().toLong() }
            return result
        }
        fun bytes(count: Int): ByteArray {
            // Bounds are checked before copying, so a truncated array fails with
            // IllegalArgumentException.
            require(count >= 0 && offset + count <= value.size)
            return value.copyOfRange(offset, offset + count).also { offset += count }
        }
        fun finished(): Boolean = offset == value.size
    }
}
