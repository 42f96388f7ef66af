/*
 * Drives the receiving side of one offered file, with the ledger recording verified chunks and the
 * route tracker holding the lifecycle. Accept and resume messages both carry the ledger's current
 * missing ranges, so a restored receiver asks only for the gaps.
 */
package app.renbero.shared.file

/** Receiver-side state machine that remains valid through duplicate and reordered chunks. */
class IncomingFileTransfer(
    val offer: FileOffer,
    restoredVerifiedIndices: Iterable<Int> = emptyList(),
) {
    val ledger = FileReceiveLedger(offer, restoredVerifiedIndices)
    val route = TransferRouteTracker()

    fun acceptance(storageBudgetBytes: Long): FileAccept {
        require(storageBudgetBytes >= offer.byteCount) { "insufficient storage budget" }
        return FileAccept(offer.fileId, storageBudgetBytes, ledger.missingRanges())
    }

    fun onCryptographicallyVerifiedChunk(index: Int): ChunkStoreResult {
        val result = ledger.markStoredAndCryptographicallyVerified(index)
        // Runs after every call, duplicates included, so the route reaches COMPLETED once all
        // chunks are recorded.
        if (ledger.complete) route.complete()
        return result
    }

    fun resumeRequest(): FileWant = FileWant(offer.fileId, ledger.missingRanges())

    fun finalAcknowledgement(): FileAck? =
        if (ledger.complete) {
            FileAck(
                offer.fileId,
                FileAckStatus.VERIFIED_COMPLETE,
                offer.byteCount,
            )
        } else {
            null
        }
}
