/*
 * Tests the circle sync index: deltas of per-object entries are encoded, applied to an index and
 * merged by revision and then author, and sealed index envelopes bind their header through
 * associated data. entry fixes every field except object, revision, author, state and hash byte,
 * so an object is identified by its first byte. revisions() reads those bytes back in canonical
 * order.
 */
package app.renbero.shared.circle

import app.renbero.shared.TestCrypto
import app.renbero.shared.trust.DeviceSerial
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class CircleSyncIndexTest {
    private val alice = DeviceSerial(ByteArray(16) { 1 })
    private val bob = DeviceSerial(ByteArray(16) { 0x80.toByte() })

    private fun entry(objectByte: Int, revision: Long, author: DeviceSerial = alice, state: CircleIndexState = CircleIndexState.PRESENT, hashByte: Int = 0) =
        CircleIndexEntry(CircleIndexObjectId(ByteArray(16) { objectByte.toByte() }), author, revision, 1_000, CircleIndexKind.CHAT, state, ByteArray(32) { hashByte.toByte() })

    /**
     * Every delta is for testCircleId at epoch 1 and is sent by alice; the index's circle must
     * match it.
     */
    private fun delta(vararg entries: CircleIndexEntry) = CircleIndexDelta(testCircleId, 1, alice, entries.toList())

    /**
     * Pairs of first object byte and revision in canonical order, for compact comparisons.
     */
    private fun CircleSyncIndex.revisions() = canonicalEntries().map { it.objectId.copyBytes()[0].toInt() to it.revision }

    @Test
    fun `a delta crosses the wire and is applied once`() {
        val raw = CircleIndexDeltaCodec.encode(delta(entry(1, 1), entry(2, 1, state = CircleIndexState.DELETED), entry(3, 1)))
        // Three 82-byte entries after a 45-byte header: 291 bytes.
        assertEquals(45 + 3 * 82, raw.size)
        val decoded = CircleIndexDeltaCodec.decode(raw)!!
        val index = CircleSyncIndex(testCircleId)
        assertEquals(CircleIndexApplyResult.APPLIED, index.apply(decoded))
        // Re-applying the same delta changes nothing, so apply is idempotent.
        assertEquals(CircleIndexApplyResult.NO_CHANGE, index.apply(decoded))
        // Object 2 was stored as DELETED, so materialized leaves it out even though the index
        // holds its entry.
        assertEquals(listOf(1, 3), index.materialized().map { it.objectId.copyBytes()[0].toInt() })
        assertNull(CircleIndexDeltaCodec.decode(raw + 0))
        // Setting the byte 48 bytes into the first entry to 3 makes decode refuse the whole delta.
        assertNull(CircleIndexDeltaCodec.decode(raw.copyOf().also { it[45 + 48] = 3 }))
    }

    @Test
    fun `higher revisions and larger authors win, and a conflict changes nothing`() {
        val index = CircleSyncIndex(testCircleId)
        index.apply(delta(entry(1, 2), entry(2, 1)))
        // Entry 1 at revision 1 loses to the stored revision 2 despite its new hash. Entry 2 ties
        // on revision, and bob's 0x80 bytes beat alice's 0x01 bytes, which holds only when serials
        // compare unsigned. One winning entry is enough for APPLIED.
        assertEquals(CircleIndexApplyResult.APPLIED, index.apply(delta(entry(1, 1, hashByte = 5), entry(2, 1, author = bob))))
        assertEquals(listOf(1 to 2L, 2 to 1L), index.revisions())
        assertEquals(bob, index.canonicalEntries()[1].authorDeviceSerial)

        // Entry 2 repeats bob's revision 1 with another hash, a conflict; the whole delta is
        // dropped, so entry 1 stays at 2 despite the newer revision 3.
        assertEquals(CircleIndexApplyResult.CONFLICT, index.apply(delta(entry(1, 3), entry(2, 1, author = bob, hashByte = 9))))
        assertEquals(listOf(1 to 2L, 2 to 1L), index.revisions())
        // An index refuses a delta for another circle, and a delta refuses entries that are not in
        // ascending object order.
        assertFailsWith<IllegalArgumentException> { CircleSyncIndex(CircleId(ByteArray(16))).apply(delta(entry(1, 1))) }
        assertFailsWith<IllegalArgumentException> { delta(entry(2, 1), entry(1, 1)) }
    }

    @Test
    fun `an index envelope crosses the wire and its associated data binds it`() {
        val key = TestCrypto.bytes(32)
        val nonce = TestCrypto.bytes(12)
        val manifestHash = ByteArray(32) { 3 }
        // Associated data covers circle, epoch, sender, manifest hash and nonce, 113 bytes in all.
        val aad = CircleIndexEnvelopeCodec.associatedData(testCircleId, 1, alice, manifestHash, nonce)
        assertEquals(113, aad.size)
        val plain = CircleIndexDeltaCodec.encode(delta(entry(1, 1)))
        val sealed = TestCrypto.seal(key, nonce, aad, plain)
        val raw = CircleIndexEnvelopeCodec.encode(CircleIndexEnvelope(testCircleId, 1, alice, manifestHash, nonce, sealed, ByteArray(64) { 1 }))
        val envelope = CircleIndexEnvelopeCodec.decode(raw)!!
        // The signing form is the full encoding minus its trailing 64-byte signature.
        assertContentEquals(raw.copyOf(raw.size - 64), CircleIndexEnvelopeCodec.encodeForSigning(envelope))
        // Associated data is rebuilt from the decoded fields, so the open succeeds only if every
        // header field crossed the wire unchanged.
        val opened = TestCrypto.open(
            key, envelope.copyNonce(),
            CircleIndexEnvelopeCodec.associatedData(envelope.circleId, envelope.epoch, envelope.senderDeviceSerial, envelope.copyManifestHash(), envelope.copyNonce()),
            envelope.copySealedDelta(),
        )
        assertEquals(CircleIndexApplyResult.APPLIED, CircleSyncIndex(testCircleId).apply(CircleIndexDeltaCodec.decode(opened)!!))
        // A truncation of one byte, which falls inside the signature, is refused.
        assertNull(CircleIndexEnvelopeCodec.decode(raw.copyOf(raw.size - 1)))
    }
}
