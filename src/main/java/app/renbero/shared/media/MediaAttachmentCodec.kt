/*
 * Converts a MediaAttachmentDescriptor to and from a fixed-order, big-endian byte layout: a
 * 40-byte header followed by the MIME string and the waveform bytes. encode and decode each use
 * small local helpers that move one shared offset, and they must handle the fields in the same
 * order. decode never throws. Any read past the end, bad length, unknown kind or flag, invalid
 * UTF-8, or IllegalArgumentException from the descriptor constructor becomes null.
 */
package app.renbero.shared.media

import app.renbero.shared.file.FILE_ID_BYTES
import app.renbero.shared.file.FileId

// Geschlossene Bytekodierung des Mediendeskriptors.
//
// Format: CM, Version 1, 16 Byte Datei-ID, 1 Byte Art, 1 Byte
// Merkflags, 8 Byte Dauer, je 4 Byte Breite/Hoehe, 1 Byte MIME-Laenge,
// 2 Byte Wellenformlaenge, gefolgt von MIME und Wellenform.

object MediaAttachmentCodec {
    private const val MAGIC_1 = 0x43
    private const val MAGIC_2 = 0x4D
    private const val VERSION = 0x01
    private const val FLAG_AUDIO = 0x01
    private const val FLAG_METADATA_STRIPPED = 0x02
    /**
     * Header length without the two variable parts: three marker bytes, the file ID, kind, flags,
     * 8-byte duration, two 4-byte dimensions, the MIME length byte and two waveform length bytes.
     * Shorter input is rejected before any parsing.
     */
    private const val FIXED_BYTES = 40

    /** Liefert null fuer ungueltige oder unbekannte Eingaben. */
    fun decode(raw: ByteArray): MediaAttachmentDescriptor? {
        if (raw.size < FIXED_BYTES) return null
        return try {
            var offset = 0

            fun u8(): Int = raw[offset++].toInt() and 0xFF

            fun i32(): Int {
                val b1 = u8().toLong()
                val b2 = u8().toLong()
                val b3 = u8().toLong()
                val b4 = u8().toLong()
                // The value is built as a Long and then narrowed to Int. A first byte of 0x80 or
                // higher gives a negative Int, which the descriptor constructor rejects as a
                // dimension.
                return ((b1 shl 24) or (b2 shl 16) or (b3 shl 8) or b4).toInt()
            }

            fun byteArray(count: Int): ByteArray {
                // Checks the declared length against the input that remains, so a length pointing
                // past the end fails here instead of copying a short array.
                require(count >= 0 && offset + count <= raw.size)
                return raw.copyOfRange(offset, offset + count).also { offset += count }
            }

            require(u8() == MAGIC_1 && u8() == MAGIC_2 && u8() == VERSION)
            val fileId = FileId(byteArray(FILE_ID_BYTES))
            // The byte indexes MediaKind.entries, so the enum order is part of the format. An
            // index past the last entry returns null directly.
            val kind = MediaKind.entries.getOrNull(u8()) ?: return null
            val flags = u8()
            // Any bit other than the two known flags, such as 0x04, rejects the input.
            require((flags and FLAG_AUDIO.inv() and FLAG_METADATA_STRIPPED.inv()) == 0)
            var duration = 0L
            repeat(8) { duration = (duration shl 8) or u8().toLong() }
            val width = i32()
            val height = i32()
            val mimeLength = u8()
            val waveformLength = (u8() shl 8) or u8()
            require(waveformLength <= MediaAttachmentValidation.MAX_WAVEFORM_PEAKS)
            val mime = byteArray(mimeLength)
                .decodeToString(throwOnInvalidSequence = true)
            val waveform = byteArray(waveformLength)
            // Bytes left over after the waveform make the input invalid.
            require(offset == raw.size)
            MediaAttachmentDescriptor(
                fileId = fileId,
                kind = kind,
                detectedMime = mime,
                durationMs = duration,
                pixelWidth = width,
                pixelHeight = height,
                hasAudio = (flags and FLAG_AUDIO) != 0,
                metadataStripped = (flags and FLAG_METADATA_STRIPPED) != 0,
                waveformPeaks = waveform,
            )
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        } catch (_: CharacterCodingException) {
            null
        }
    }

    fun encode(value: MediaAttachmentDescriptor): ByteArray {
        val mime = value.detectedMime.encodeToByteArray()
        // Sized exactly as the header plus MIME and waveform. The offset check at the end confirms
        // this.
        val result = ByteArray(FIXED_BYTES + mime.size + value.waveformPeaks.size)
        var offset = 0

        fun u8(number: Int) { result[offset++] = number.toByte() }
        fun i32(number: Int) { repeat(4) { index -> u8((number ushr (24 - index * 8)) and 0xFF) } }
        fun i64(number: Long) { repeat(8) { index -> u8(((number ushr (56 - index * 8)) and 0xFF).toInt()) } }
        fun bytes(byteArray: ByteArray) {
            byteArray.copyInto(result, offset)
            offset += byteArray.size
        }

        u8(MAGIC_1)
        u8(MAGIC_2)
        u8(VERSION)
        bytes(value.fileId.copyBytes())
        u8(value.kind.ordinal)
        u8((if (value.hasAudio) FLAG_AUDIO else 0) or
            (if (value.metadataStripped) FLAG_METADATA_STRIPPED else 0))
        i64(value.durationMs)
        i32(value.pixelWidth)
        i32(value.pixelHeight)
        u8(mime.size)
        // The waveform length is written high byte first. For 256 peaks this writes 1 and then 0,
        // because u8 keeps only the low 8 bits through toByte.
        u8(value.waveformPeaks.size ushr 8)
        u8(value.waveformPeaks.size)
        bytes(mime)
        bytes(value.waveformPeaks)
        require(offset == result.size)
        return result
    }
}
