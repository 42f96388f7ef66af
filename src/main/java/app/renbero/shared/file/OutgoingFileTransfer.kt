/*
 * Drives the sending side of one offered file. Accept and want messages replace the list of ranges
 * to send and reset the cursor, so sending restarts from the receiver's latest view.
 * nextChunkIndex walks that list, and acks end the route as completed or failed.
 */
package app.renbero.shared.file

/** Sender-side state machine; it never sends beyond a same-file accepted/requested range. */
class OutgoingFileTransfer(
    val offer: FileOffer,
) {
    val route = TransferRouteTracker(TransferLifecycle.WAITING_ACCEPT)

    private var wantedRanges: List<ChunkRange> = emptyList()
    /**
     * These two fields form the cursor: which range is current, and how many of its chunks have
     * been handed out.
     */
    private var rangeIndex = 0
    private var offsetInRange = 0

    fun onAccept(accept: FileAccept) {
        require(accept.fileId == offer.fileId) { "accept belongs to another file" }
        replaceWantedRanges(accept.wantedRanges)
    }

    fun onWant(want: FileWant) {
        require(want.fileId == offer.fileId) { "want belongs to another file" }
        replaceWantedRanges(want.missingRanges)
    }

    /**
     * Returns null once every range is used up; for example, ranges (2,2),(7,1) yield 2, 3, 7,
     * then null.
     */
    fun nextChunkIndex(): Int? {
        while (rangeIndex < wantedRanges.size) {
            val range = wantedRanges[rangeIndex]
            if (offsetInRange < range.count) {
                val chunk = range.startIndex + offsetInRange
                offsetInRange += 1
                require(chunk in 0 until offer.chunkCount) { "requested chunk out of range" }
                return chunk
            }
            rangeIndex += 1
            offsetInRange = 0
        }
        return null
    }

    fun onAck(ack: FileAck) {
        require(ack.fileId == offer.fileId) { "ack belongs to another file" }
        if (
            ack.status == FileAckStatus.VERIFIED_COMPLETE &&
            ack.storedAndVerifiedBytes == offer.byteCount
        ) {
            route.complete()
        } else if (ack.status != FileAckStatus.VERIFIED_COMPLETE) {
            route.fail()
        }
    }

    private fun replaceWantedRanges(ranges: List<ChunkRange>) {
        FileProtocolValidation.requireRanges(ranges)
        // Adds as Long so a large start plus count cannot overflow Int before the bound is
        // checked.
        require(ranges.all { it.startIndex.toLong() + it.count <= offer.chunkCount }) {
            "requested chunk range out of bounds"
        }
        wantedRanges = ranges
        rangeIndex = 0
        offsetInRange = 0
    }
}
