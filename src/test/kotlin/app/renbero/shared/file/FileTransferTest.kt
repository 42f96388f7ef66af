/*
 * Plays an OutgoingFileTransfer against an IncomingFileTransfer. The sender takes the receiver's
 * acceptance and pulls chunk indices until none remain. The receiver records chunks and reports
 * its gaps as a want, and its final acknowledgement closes the sender. A last test feeds
 * RoutePlanner decisions into a bare TransferRouteTracker to show which states it takes and when
 * it stops changing.
 */
package app.renbero.shared.file

import app.renbero.shared.routing.ContentClass
import app.renbero.shared.routing.NetworkSnapshot
import app.renbero.shared.routing.RouteDisposition
import app.renbero.shared.routing.RoutePlanner
import app.renbero.shared.routing.RouteRequest
import app.renbero.shared.routing.TransportKind
import app.renbero.shared.routing.UserTransportPolicy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class FileTransferTest {
    /**
     * Every offer shares one 16-byte file id and a 1_024-byte chunk size, and the chunk count is
     * derived from the byte count: 5_000 bytes gives 5 chunks, and 2_048 gives 2.
     */
    private fun offer(byteCount: Long) = FileOffer(
        FileId(ByteArray(16) { 1 }), ByteArray(8), "photo.jpg", "image/jpeg", byteCount, 1_024,
        FileProtocolValidation.chunkCount(byteCount, 1_024), 0, 60_000, ByteArray(32), ByteArray(64),
    )

    /**
     * Calls nextChunkIndex until it returns null, so the list holds every index the sender has
     * queued, in the order they are handed out.
     */
    private fun OutgoingFileTransfer.sendAll(): List<Int> = generateSequence { nextChunkIndex() }.toList()

    @Test
    fun `a whole send with a lost chunk resumed`() {
        val offer = offer(5_000)
        val sender = OutgoingFileTransfer(offer)
        val receiver = IncomingFileTransfer(offer)
        sender.onAccept(receiver.acceptance(storageBudgetBytes = 5_000))
        val sent = sender.sendAll()
        assertEquals(listOf(0, 1, 2, 3, 4), sent)
        // Chunk 3 is held back to stand for a lost chunk, so the receiver has no final
        // acknowledgement yet.
        sent.filter { it != 3 }.forEach { assertEquals(ChunkStoreResult.STORED, receiver.onCryptographicallyVerifiedChunk(it)) }
        assertNull(receiver.finalAcknowledgement())

        // The resume request names only the missing index, so the sender's next drain yields just
        // [3].
        sender.onWant(receiver.resumeRequest())
        assertEquals(listOf(3), sender.sendAll())
        receiver.onCryptographicallyVerifiedChunk(3)
        assertEquals(TransferLifecycle.COMPLETED, receiver.route.state.lifecycle)
        sender.onAck(receiver.finalAcknowledgement()!!)
        assertEquals(TransferLifecycle.COMPLETED, sender.route.state.lifecycle)
    }

    @Test
    fun `duplicates, out-of-range chunks, restored indices and capped gaps`() {
        // 8 * 1_024 bytes makes 8 chunks, and the repeated 3 is counted once, giving 3 stored
        // chunks.
        val receiver = IncomingFileTransfer(offer(8 * 1_024), restoredVerifiedIndices = listOf(0, 3, 3, 5))
        assertEquals(3, receiver.ledger.storedChunkCount)
        assertEquals(ChunkStoreResult.DUPLICATE, receiver.onCryptographicallyVerifiedChunk(3))
        assertEquals(ChunkStoreResult.OUT_OF_RANGE, receiver.onCryptographicallyVerifiedChunk(8))
        // Gaps come back as start and count: indices 1–2, index 4, and 6–7, which ends at the last
        // of the 8 chunks.
        assertEquals(listOf(ChunkRange(1, 2), ChunkRange(4, 1), ChunkRange(6, 2)), receiver.ledger.missingRanges())
        // maxRanges keeps the earliest gaps and drops the rest.
        assertEquals(listOf(ChunkRange(1, 2), ChunkRange(4, 1)), receiver.ledger.missingRanges(maxRanges = 2))
        // A 5_000-byte budget for a 5_000-byte file is accepted above, but 100 bytes against 8_192
        // throws.
        assertFailsWith<IllegalArgumentException> { receiver.acceptance(storageBudgetBytes = 100) }
        // A one-chunk file has only index 0, so restoring index 1 throws, and so does a want for
        // two chunks.
        assertFailsWith<IllegalArgumentException> { IncomingFileTransfer(offer(1_024), restoredVerifiedIndices = listOf(1)) }
        assertFailsWith<IllegalArgumentException> {
            OutgoingFileTransfer(offer(1_024)).onWant(FileWant(FileId(ByteArray(16) { 1 }), listOf(ChunkRange(0, 2))))
        }
    }

    @Test
    fun `acks complete, are ignored when short, and fail otherwise`() {
        val offer = offer(2_048)
        // A VERIFIED_COMPLETE ack that names 1_024 of 2_048 bytes leaves the sender in its
        // starting WAITING_ACCEPT state.
        val short = OutgoingFileTransfer(offer).apply { onAck(FileAck(offer.fileId, FileAckStatus.VERIFIED_COMPLETE, 1_024)) }
        assertEquals(TransferLifecycle.WAITING_ACCEPT, short.route.state.lifecycle)
        // A QUOTA_EXCEEDED status fails the transfer, even before any acceptance.
        val rejected = OutgoingFileTransfer(offer).apply { onAck(FileAck(offer.fileId, FileAckStatus.QUOTA_EXCEEDED, 0)) }
        assertEquals(TransferLifecycle.FAILED, rejected.route.state.lifecycle)
        assertFailsWith<IllegalArgumentException> {
            OutgoingFileTransfer(offer).onAck(FileAck(FileId(ByteArray(16)), FileAckStatus.VERIFIED_COMPLETE, 2_048))
        }
    }

    @Test
    fun `the route tracker follows decisions until a terminal state`() {
        val planner = RoutePlanner()
        val request = RouteRequest(ContentClass.FILE_VIDEO, 2_048)
        val lan = planner.choose(UserTransportPolicy(), NetworkSnapshot(localPeerReachable = true), request)
        val none = planner.choose(UserTransportPolicy(), NetworkSnapshot(), request)
        val tracker = TransferRouteTracker()
        assertEquals(TransportKind.LOCAL_LAN, tracker.update(lan).transport)
        assertEquals(TransferLifecycle.TRANSFERRING, tracker.state.lifecycle)
        val waiting = tracker.update(none)
        // A waiting decision drops the tracker to WAITING_ROUTE and clears the transport, but the
        // decision itself is kept.
        assertEquals(TransferRouteState(TransferLifecycle.WAITING_ROUTE, null, none), waiting)
        assertEquals(RouteDisposition.WAITING_FOR_ALLOWED_NETWORK, waiting.routeDecision?.disposition)
        tracker.update(lan)
        tracker.complete()
        // After completion the tracker ignores decisions, so the LAN transport and the LAN
        // decision stay in place.
        assertEquals(TransferRouteState(TransferLifecycle.COMPLETED, TransportKind.LOCAL_LAN, lan), tracker.update(none))
        tracker.cancel()
        // Cancelling gives CANCELLED with no transport but keeps the last decision, and a new LAN
        // decision does not restart the tracker.
        assertEquals(TransferRouteState(TransferLifecycle.CANCELLED, null, lan), tracker.update(lan))
    }
}
