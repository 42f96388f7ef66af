/*
 * Tests how a file chunk is sealed: the nonce and the associated data are derived from the file id
 * and the chunk index, so a sealed chunk opens only at its own position.
 */
package app.renbero.shared.file

import app.renbero.shared.TestCrypto
import javax.crypto.AEADBadTagException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith

class FileChunkEnvelopeTest {
    private val fileId = FileId(ByteArray(16) { (it + 1).toByte() })

    @Test
    fun `nonce and associated data layouts`() {
        // fileId bytes are 1..16, so the nonce is the id's first four bytes followed by index 258
        // = 0x0102 as eight big-endian bytes.
        assertContentEquals(byteArrayOf(1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 1, 2), FileChunkEnvelope.nonce(fileId, 258))
        val hash = ByteArray(32) { 0x55 }
        // After the fixed prefix and the 16-byte file id, index 7 and size 1,024 = 0x400 take four
        // big-endian bytes each, followed by the content hash.
        assertContentEquals(
            byteArrayOf(0x43, 0x46, 0x43, 1) + fileId.copyBytes() + byteArrayOf(0, 0, 0, 7, 0, 0, 4, 0) + hash,
            FileChunkEnvelope.associatedData(fileId, 7, 1_024, hash),
        )
    }

    @Test
    fun `a chunk sealed under its index opens again and not under another`() {
        val key = TestCrypto.bytes(FileChunkEnvelope.CONTENT_KEY_BYTES)
        val plaintext = TestCrypto.bytes(1_024)
        val contentHash = TestCrypto.sha256(plaintext)
        fun nonce(index: Int) = FileChunkEnvelope.nonce(fileId, index)
        fun aad(index: Int) = FileChunkEnvelope.associatedData(fileId, index, plaintext.size, contentHash)
        val sealed = TestCrypto.seal(key, nonce(2), aad(2), plaintext)
        assertContentEquals(plaintext, TestCrypto.open(key, nonce(2), aad(2), sealed))
        // Moving only the associated data, or both the nonce and the associated data, to index 3
        // breaks the tag, so a chunk cannot be opened at another index.
        assertFailsWith<AEADBadTagException> { TestCrypto.open(key, nonce(2), aad(3), sealed) }
        assertFailsWith<AEADBadTagException> { TestCrypto.open(key, nonce(3), aad(3), sealed) }
    }
}
