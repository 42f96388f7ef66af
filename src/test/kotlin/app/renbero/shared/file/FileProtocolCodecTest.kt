/*
 * Tests the file transfer wire codec. Each message kind is encoded, decoded and re-encoded to the
 * same bytes. Offers are signed over their encoding without the trailing signature, and an
 * optional logical file id selects wire version 1 or 2. Decode returns null for malformed input,
 * while the FileOffer constructor throws on inconsistent sizes, lifetimes or names.
 */
package app.renbero.shared.file

import app.renbero.shared.TestCrypto
import app.renbero.shared.media.MediaAttachmentDescriptor
import app.renbero.shared.media.MediaKind
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FileProtocolCodecTest {
    private val origin = TestCrypto.Ed25519Key()
    private val fileId = FileId(ByteArray(16) { 5 })

    /**
     * Defaults describe a valid offer: 3,000 bytes in 1,024-byte chunks needs 3 chunks, created at
     * 1,000 and expiring at 60,000.
     */
    private fun offer(
        logicalFileId: ByteArray? = null,
        displayName: String = "notes.txt",
        byteCount: Long = 3_000,
        chunkCount: Int = 3,
        expiresAtMs: Long = 60_000,
        signature: ByteArray = ByteArray(0),
    ) = FileOffer(
        fileId, ByteArray(8) { 1 }, displayName, "text/plain", byteCount, 1_024, chunkCount,
        1_000, expiresAtMs, ByteArray(32) { 7 }, signature, logicalFileId,
    )

    /**
     * Signs an offer that has an empty signature, then puts that signature into a second offer
     * with the same fields; returns the signing bytes and the full encoding.
     */
    private fun signedOffer(logicalFileId: ByteArray? = null): Pair<ByteArray, ByteArray> {
        val signingBytes = FileProtocolCodec.encodeOfferForSigning(offer(logicalFileId))
        val signed = offer(logicalFileId, signature = origin.sign(signingBytes))
        return signingBytes to FileProtocolCodec.encode(signed)
    }

    /**
     * Also asserts that re-encoding the decoded message yields identical bytes, so each message
     * has exactly one encoding.
     */
    private fun roundTrip(message: FileTransferMessage): FileTransferMessage {
        val raw = FileProtocolCodec.encode(message)
        val decoded = FileProtocolCodec.decode(raw)!!
        assertContentEquals(raw, FileProtocolCodec.encode(decoded))
        return decoded
    }

    @Test
    fun `signed offers of both versions verify over the wire form less the signature`() {
        listOf(null, ByteArray(16) { 9 }).forEach { logicalId ->
            val (signingBytes, raw) = signedOffer(logicalId)
            // The signing form is the wire form minus its 64-byte signature.
            assertContentEquals(signingBytes, raw.copyOf(raw.size - 64))
            // Byte 2 is 1 without a logical id and 2 with one.
            assertEquals(if (logicalId == null) 1 else 2, raw[2].toInt())
            val decoded = assertIs<FileOffer>(FileProtocolCodec.decode(raw))
            // The decoded signature is cleared before re-encoding, matching how the signature was
            // made.
            assertTrue(TestCrypto.verify(origin.publicKey, FileProtocolCodec.encodeOfferForSigning(decoded.copy(originSignature = ByteArray(0))), decoded.originSignature))
        }
        // 9 and 10 are the byte lengths of notes.txt and text/plain, so a version-1 offer is 178
        // bytes.
        assertEquals(4 + 16 + 8 + 8 + 8 + 16 + 32 + 3 + 9 + 10 + 64, signedOffer().second.size)
    }

    @Test
    fun `every other kind crosses the wire`() {
        val ranges = listOf(ChunkRange(0, 2), ChunkRange(5, 1))
        assertEquals(FileAccept(fileId, 9_000, ranges), roundTrip(FileAccept(fileId, 9_000, ranges)))
        assertEquals(FileWant(fileId, ranges), roundTrip(FileWant(fileId, ranges)))
        assertEquals(FileAck(fileId, FileAckStatus.UNSAFE, 12), roundTrip(FileAck(fileId, FileAckStatus.UNSAFE, 12)))
        assertEquals(FileCancel(fileId, FileCancelReason.POLICY_CHANGED), roundTrip(FileCancel(fileId, FileCancelReason.POLICY_CHANGED)))
        // Chunk and key payloads are byte arrays, so they are compared by content.
        assertContentEquals(ByteArray(40) { 6 }, assertIs<FileChunk>(roundTrip(FileChunk(fileId, 2, ByteArray(40) { 6 }))).sealedBytes)
        assertContentEquals(ByteArray(32) { 8 }, assertIs<FileKey>(roundTrip(FileKey(fileId, ByteArray(32) { 8 }))).contentKey)
        val media = FileMedia(fileId, MediaAttachmentDescriptor(fileId, MediaKind.DOCUMENT, "application/pdf", 0, 0, 0, false, true))
        assertEquals(media, roundTrip(media))
    }

    @Test
    fun `a want of 256 ranges encodes its count in two bytes`() {
        // Ranges start at 0, 2, 4 and so on up to 510 with one chunk each, so none overlap.
        val want = FileWant(fileId, List(256) { ChunkRange(it * 2, 1) })
        val raw = FileProtocolCodec.encode(want)
        // 4 + 16 + 2 + 2,048 = 2,070 bytes: eight bytes per range, and a count of 256 needs the
        // second count byte.
        assertEquals(4 + 16 + 2 + 256 * 8, raw.size)
        // Offsets 20 and 21 follow the 4-byte header and the 16-byte file id; 256 is 0x0100
        // big-endian.
        assertContentEquals(byteArrayOf(0x01, 0x00), raw.copyOfRange(20, 22))
        assertEquals(want, FileProtocolCodec.decode(raw))
    }

    @Test
    fun `decode refuses malformed messages`() {
        // Each mutation below changes one byte of a valid cancel, and an appended byte is refused
        // as well.
        val cancel = FileProtocolCodec.encode(FileCancel(fileId, FileCancelReason.USER_CANCELLED))
        assertNull(FileProtocolCodec.decode(cancel.copyOf().also { it[0] = 0 }))
        assertNull(FileProtocolCodec.decode(cancel.copyOf().also { it[2] = 2 }))
        assertNull(FileProtocolCodec.decode(cancel.copyOf().also { it[3] = 9 }))
        assertNull(FileProtocolCodec.decode(cancel.copyOf().also { it[20] = 0 }))
        assertNull(FileProtocolCodec.decode(cancel + 0))
        // Ranges sit at bytes 22..29 and 30..37, so byte 33 ends the second range's first four
        // bytes; setting it to 1 moves that start from 5 to 1, inside the first range's chunks 0
        // to 2.
        val overlapping = FileProtocolCodec.encode(FileWant(fileId, listOf(ChunkRange(0, 3), ChunkRange(5, 1))))
            .also { it[33] = 1 }
        assertNull(FileProtocolCodec.decode(overlapping))
        val (_, offer) = signedOffer()
        // The first byte of the display name, after the 4 + 16 + 8 + 8 + 8 + 16 + 32 + 3 fixed bytes.
        assertNull(FileProtocolCodec.decode(offer.copyOf().also { it[95] = 0xFF.toByte() }))
    }

    @Test
    fun `offers keep their chunk count, lifetime and name rules`() {
        // 3,000 bytes at 1,024 per chunk needs exactly 3 chunks, so 4 is refused; an empty file
        // with one chunk is refused too.
        assertFailsWith<IllegalArgumentException> { offer(chunkCount = 4) }
        assertFailsWith<IllegalArgumentException> { offer(byteCount = 0, chunkCount = 1) }
        // Expiry equal to creation is refused, and so is a lifetime of 2,592,000,001 ms, one more
        // than 30 days.
        assertFailsWith<IllegalArgumentException> { offer(expiresAtMs = 1_000) }
        assertFailsWith<IllegalArgumentException> { offer(expiresAtMs = 1_000 + 2_592_000_001L) }
        // Display names containing path parts, or equal to .., are refused.
        assertFailsWith<IllegalArgumentException> { offer(displayName = "../etc/passwd") }
        assertFailsWith<IllegalArgumentException> { offer(displayName = "..") }
    }
}
