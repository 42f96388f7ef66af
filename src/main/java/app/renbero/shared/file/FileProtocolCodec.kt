/*
 * Converts each FileTransferMessage variant to and from a fixed-layout, big-endian byte array.
 * Every message starts with a four-byte prefix (two magic bytes, a version and a kind code), then
 * a 16-byte file id, then fields for that kind. encode works out the exact size first and fills a
 * private Writer, whose result() fails unless the buffer is exactly full. decode walks the same
 * layout with a private Reader. It returns null instead of throwing for any bounds or validation
 * failure, bad UTF-8, unknown code or leftover byte. Range lists are checked against
 * FileProtocolValidation when encoding and decoding, and sealed chunk lengths when decoding.
 */
package app.renbero.shared.file

import app.renbero.shared.media.MediaAttachmentCodec

/**
 * Compact, explicit binary codec for file protocol v1/v2.
 */
object FileProtocolCodec {
    private const val MAGIC_1 = 0x43
    private const val MAGIC_2 = 0x46
    private const val VERSION_1 = 1
    private const val VERSION_2 = 2
    /**
     * Length of the header written by prefix(): two magic bytes, version and kind code, one byte
     * each.
     */
    private const val PREFIX_BYTES = 4

    /**
     * Each branch sizes its Writer to the exact byte count of the fields it writes, and result()
     * throws IllegalArgumentException on any mismatch, so a new field needs both a write and a
     * size term. Unlike decode, require failures here propagate to the caller.
     */
    fun encode(message: FileTransferMessage): ByteArray = when (message) {
        is FileOffer -> encodeOffer(message, includeSignature = true)
        is FileAccept -> encodeRangesMessage(
            kind = FileMessageKind.ACCEPT,
            fileId = message.fileId,
            ranges = message.wantedRanges,
            storageBudgetBytes = message.storageBudgetBytes,
        )
        is FileWant -> encodeRangesMessage(
            kind = FileMessageKind.WANT,
            fileId = message.fileId,
            ranges = message.missingRanges,
            storageBudgetBytes = null,
        )
        is FileChunk -> encodeChunk(message)
        is FileAck -> Writer(PREFIX_BYTES + FILE_ID_BYTES + 1 + Long.SIZE_BYTES).run {
            prefix(FileMessageKind.ACK)
            bytes(message.fileId.copyBytes())
            u8(message.status.code)
            i64(message.storedAndVerifiedBytes)
            result()
        }
        is FileCancel -> Writer(PREFIX_BYTES + FILE_ID_BYTES + 1).run {
            prefix(FileMessageKind.CANCEL)
            bytes(message.fileId.copyBytes())
            u8(message.reason.code)
            result()
        }
        is FileMedia -> {
            // The descriptor has no length field and runs to the end of the message, which is why
            // decode hands it all remaining bytes.
            val descriptorBytes = MediaAttachmentCodec.encode(message.descriptor)
            Writer(PREFIX_BYTES + FILE_ID_BYTES + descriptorBytes.size).run {
                prefix(FileMessageKind.MEDIA)
                bytes(message.fileId.copyBytes())
                bytes(descriptorBytes)
                result()
            }
        }
        is FileKey -> Writer(PREFIX_BYTES + FILE_ID_BYTES + FileChunkEnvelope.CONTENT_KEY_BYTES).run {
            prefix(FileMessageKind.KEY)
            // The Writer is sized for a CONTENT_KEY_BYTES key, so any other key length fails in the
            // Writer instead of encoding.
            bytes(message.fileId.copyBytes()); bytes(message.contentKey); result()
        }
    }

    /** Canonical bytes signed by the Origin. Excludes the detached signature field. */
    fun encodeOfferForSigning(offer: FileOffer): ByteArray =
        encodeOffer(offer, includeSignature = false)

    /**
     * Returns null for short buffers, wrong magic, unknown version or kind, failed Reader or
     * validator require checks, invalid UTF-8 in offer strings, and trailing bytes.
     */
    fun decode(raw: ByteArray): FileTransferMessage? {
        // Every message has at least the prefix and a file id, so anything under 20 bytes is
        // rejected before parsing.
        if (raw.size < PREFIX_BYTES + FILE_ID_BYTES) return null
        return try {
            val r = Reader(raw)
            if (r.u8() != MAGIC_1 || r.u8() != MAGIC_2) return null
            val version = r.u8()
            if (version != VERSION_1 && version != VERSION_2) return null
            val kind = FileMessageKind.fromCode(r.u8()) ?: return null
            // Version 2 exists only for offers with a logical file id. The encoder writes version
            // 1 for every other kind, so a version-2 header on them is refused.
            if (version == VERSION_2 && kind != FileMessageKind.OFFER) return null
            // The parsed message is kept only if the Reader consumed the whole buffer, so any
            // trailing bytes make decode return null.
            when (kind) {
                FileMessageKind.OFFER -> decodeOffer(r, version)
                FileMessageKind.ACCEPT -> decodeAccept(r)
                FileMessageKind.CHUNK -> decodeChunk(r)
                FileMessageKind.WANT -> FileWant(fileId(r), ranges(r))
                // Arguments are evaluated left to right, matching wire order. An unknown status
                // code returns null from decode itself, not just from this branch.
                FileMessageKind.ACK -> FileAck(
                    fileId(r),
                    FileAckStatus.fromCode(r.u8()) ?: return null,
                    r.i64(),
                )
                FileMessageKind.CANCEL -> FileCancel(
                    fileId(r),
                    FileCancelReason.fromCode(r.u8()) ?: return null,
                )
                // The key has no length prefix: exactly CONTENT_KEY_BYTES are read, and any extra
                // bytes fail the finished() check.
                FileMessageKind.KEY -> FileKey(fileId(r), r.bytes(FileChunkEnvelope.CONTENT_KEY_BYTES))
                FileMessageKind.MEDIA -> {
                    val id = fileId(r)
                    // remainingBytes() consumes the rest of the buffer, so finished() is always
                    // true for this kind and only the descriptor codec judges its length.
                    val descriptor = MediaAttachmentCodec.decode(r.remainingBytes())
                        ?: return null
                    FileMedia(id, descriptor)
                }
            }.takeIf { r.finished() }
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        } catch (_: CharacterCodingException) {
            // Raised by decodeToString with throwOnInvalidSequence in decodeOffer.
            null
        }
    }

    /**
     * The 64-byte signature is required only when it is written. The signing form leaves it out,
     * so the signed bytes are the same layout minus its last field. Version 2 is chosen solely by
     * whether logicalFileId is present.
     */
    private fun encodeOffer(offer: FileOffer, includeSignature: Boolean): ByteArray {
        require(!includeSignature || offer.originSignature.size == FILE_SIGNATURE_BYTES) {
            "signed offer required"
        }
        val version = if (offer.logicalFileId == null) VERSION_1 else VERSION_2
        val name = offer.displayName.encodeToByteArray()
        val mime = offer.detectedMime.encodeToByteArray()
        // Size example for a signed version 1 offer with a 5-byte name and a 10-byte MIME: 4 + 16
        // + 8 + 8 + 8 + 16 + 32 + 2 + 1 + 5 + 10 + 64 = 174 bytes. A logical id adds 16.
        return Writer(
            PREFIX_BYTES +
                FILE_ID_BYTES + 8 + Long.SIZE_BYTES + Int.SIZE_BYTES * 2 +
                Long.SIZE_BYTES * 2 + FILE_HASH_BYTES +
                (if (version == VERSION_2) FILE_ID_BYTES else 0) +
                2 + 1 + name.size + mime.size + if (includeSignature) FILE_SIGNATURE_BYTES else 0,
        ).run {
            prefix(FileMessageKind.OFFER, version)
            bytes(offer.fileId.copyBytes())
            // Origin id, hash and logical id get no length checks of their own. A wrong length
            // shows up as a require failure in bytes() or result(), because the size formula
            // assumes 8, 32 and 16 bytes.
            bytes(offer.originDeviceId)
            i64(offer.byteCount)
            i32(offer.chunkSize)
            i32(offer.chunkCount)
            i64(offer.createdAtMs)
            i64(offer.expiresAtMs)
            bytes(offer.contentSha256)
            offer.logicalFileId?.let { bytes(it) }
            // Both lengths come before both strings. u16 and u8 reject a name over 65535 or a MIME
            // over 255 UTF-8 bytes.
            u16(name.size)
            u8(mime.size)
            bytes(name)
            bytes(mime)
            if (includeSignature) bytes(offer.originSignature)
            result()
        }
    }

    /**
     * Reads fields in the order encodeOffer writes them and always expects the trailing signature,
     * so bytes from encodeOfferForSigning do not decode.
     */
    private fun decodeOffer(r: Reader, version: Int): FileOffer {
        val fileId = fileId(r)
        val origin = r.bytes(8)
        val byteCount = r.i64()
        val chunkSize = r.i32()
        val chunkCount = r.i32()
        val created = r.i64()
        val expires = r.i64()
        val hash = r.bytes(FILE_HASH_BYTES)
        val logicalFileId = if (version == VERSION_2) r.bytes(FILE_ID_BYTES) else null
        val nameLength = r.u16()
        val mimeLength = r.u8()
        // Invalid UTF-8 throws CharacterCodingException instead of being replaced with substitute
        // characters, and decode turns that into null.
        val name = r.bytes(nameLength).decodeToString(throwOnInvalidSequence = true)
        val mime = r.bytes(mimeLength).decodeToString(throwOnInvalidSequence = true)
        val signature = r.bytes(FILE_SIGNATURE_BYTES)
        return FileOffer(
            fileId = fileId,
            originDeviceId = origin,
            displayName = name,
            detectedMime = mime,
            byteCount = byteCount,
            chunkSize = chunkSize,
            chunkCount = chunkCount,
            createdAtMs = created,
            expiresAtMs = expires,
            contentSha256 = hash,
            originSignature = signature,
            logicalFileId = logicalFileId,
        )
    }

    /**
     * ACCEPT puts the storage budget between the id and the range list, while WANT has no budget
     * field.
     */
    private fun decodeAccept(r: Reader): FileAccept {
        val id = fileId(r)
        val budget = r.i64()
        return FileAccept(id, budget, ranges(r))
    }

    private fun encodeChunk(message: FileChunk): ByteArray {
        // Layout is prefix, id, chunk index, payload length as i32, then the payload. The length
        // field lets decodeChunk bound the read even though the payload is last.
        return Writer(PREFIX_BYTES + FILE_ID_BYTES + Int.SIZE_BYTES + Int.SIZE_BYTES + message.sealedBytes.size).run {
            prefix(FileMessageKind.CHUNK, version = VERSION_1)
            bytes(message.fileId.copyBytes())
            i32(message.chunkIndex)
            i32(message.sealedBytes.size)
            bytes(message.sealedBytes)
            result()
        }
    }

    private fun decodeChunk(r: Reader): FileChunk {
        val id = fileId(r)
        val index = r.i32()
        val size = r.i32()
        // The length is range-checked before reading, so a negative or oversized value fails with
        // IllegalArgumentException, which decode turns into null. The accepted range is 16 to
        // 49168 bytes.
        require(
            size in FileProtocolValidation.MIN_SEALED_CHUNK_BYTES..
                FileProtocolValidation.MAX_SEALED_CHUNK_BYTES,
        )
        return FileChunk(id, index, r.bytes(size))
    }

    private fun encodeRangesMessage(
        kind: FileMessageKind,
        fileId: FileId,
        ranges: List<ChunkRange>,
        storageBudgetBytes: Long?,
    ): ByteArray {
        // This check also caps ranges.size at 1024, which fits the u16 count field.
        FileProtocolValidation.requireRanges(ranges)
        // The budget field is present only when storageBudgetBytes is non-null, which is the
        // ACCEPT case. Example: ACCEPT with 3 ranges is 4 + 16 + 8 + 2 + 3 * 8 = 54 bytes.
        val budgetBytes = if (storageBudgetBytes == null) 0 else Long.SIZE_BYTES
        return Writer(
            PREFIX_BYTES + FILE_ID_BYTES + budgetBytes + Short.SIZE_BYTES + ranges.size * Int.SIZE_BYTES * 2,
        ).run {
            prefix(kind, version = VERSION_1)
            bytes(fileId.copyBytes())
            storageBudgetBytes?.let { i64(it) }
            u16(ranges.size)
            ranges.forEach { range -> i32(range.startIndex); i32(range.count) }
            result()
        }
    }

    /**
     * Shared header for every message. Only encodeOffer passes VERSION_2.
     */
    private fun Writer.prefix(kind: FileMessageKind, version: Int = VERSION_1) {
        u8(MAGIC_1)
        u8(MAGIC_2)
        u8(version)
        u8(kind.code)
    }

    private fun fileId(reader: Reader): FileId = FileId(reader.bytes(FILE_ID_BYTES))

    private fun ranges(reader: Reader): List<ChunkRange> {
        // The count is capped at MAX_RANGES before any range is read, and the list must then be
        // sorted and non-overlapping, just as on encode.
        val count = reader.u16()
        require(count <= FileProtocolValidation.MAX_RANGES)
        return List(count) { ChunkRange(reader.i32(), reader.i32()) }
            .also(FileProtocolValidation::requireRanges)
    }

    /**
     * Writes big-endian values into a preallocated array. Each write advances offset, and result()
     * checks that the array was filled exactly.
     */
    private class Writer(size: Int) {
        private val data = ByteArray(size)
        private var offset = 0
        fun u8(value: Int) {
            // i32 and i64 mask each byte with 0xff, so their calls always fall in this range.
            require(value in 0..255)
            data[offset++] = value.toByte()
        }
        fun u16(value: Int) {
            require(value in 0..65535)
            u8(value ushr 8); u8(value and 0xFF)
        }
        /**
         * Emits the most significant byte first. Negative values go out as two's complement (-1
         * becomes ff ff ff ff), and Reader.i32 restores them because shl 24 puts the top bit back
         * into the sign position.
         */
        fun i32(value: Int) { repeat(4) { u8((value ushr (24 - it * 8)) and 0xff) } }
        fun i64(value: Long) { repeat(8) { u8(((value ushr (56 - it * 8)) and 0xff).toInt()) } }
        fun bytes(value: ByteArray) {
            require(offset + value.size <= data.size)
            value.copyInto(data, offset); offset += value.size
        }
        fun result(): ByteArray {
            require(offset == data.size) { "wire size mismatch" }
            return data
        }
    }

    /**
     * Reads big-endian values in sequence. Every read advances offset, and a read past the end
     * fails as IllegalArgumentException for decode to catch.
     */
    private class Reader(private val data: ByteArray) {
        private var offset = 0
        /**
         * Masking with 0xff maps the signed byte to 0..255, so byte -1 reads as 255.
         */
        fun u8(): Int { require(offset < data.size); return data[offset++].toInt() and 0xff }
        fun u16(): Int = (u8() shl 8) or u8()
        fun i32(): Int = (u8() shl 24) or (u8() shl 16) or (u8() shl 8) or u8()
        /**
         * Each step shifts left one byte and ORs in the next, so eight reads build the value most
         * significant byte first, matching Writer.i64.
         */
        fun i64(): Long = (0 until 8).fold(0L) { acc, _ -> (acc shl 8) or u8().toLong() }
        fun bytes(count: Int): ByteArray {
            // Negative counts and reads past the end are rejected before copyOfRange returns a
            // fresh copy of the slice.
            require(count >= 0 && offset + count <= data.size)
            return data.copyOfRange(offset, offset + count).also { offset += count }
        }
        fun finished(): Boolean = offset == data.size
        fun remainingBytes(): ByteArray = bytes(data.size - offset)
    }
}
