/*
 * Records, for each chunk index of the offered file, whether that chunk is stored and verified,
 * seeded from restored indices and then updated one index at a time. A running count beside the
 * flags makes the completion check constant-time. missingRanges scans the flags to turn gaps into
 * ChunkRange runs.
 */
package app.renbero.shared.file

/** Tracks chunks that have both reached storage and passed cryptographic verification. */
class FileReceiveLedger(
    val offer: FileOffer,
    restoredVerifiedIndices: Iterable<Int> = emptyList(),
) {
    /**
     * Holds one flag per chunk, so the valid indices are 0 until chunkCount.
     */
    private val stored = BooleanArray(offer.chunkCount)

    var storedChunkCount = 0
        private set

    val complete: Boolean
        get() = storedChunkCount == offer.chunkCount

    init {
        restoredVerifiedIndices.forEach { index ->
            require(index in stored.indices) { "restored chunk index out of range" }
            // Skips duplicate restored indices so the count still equals the number of set flags.
            if (!stored[index]) {
                stored[index] = true
                storedChunkCount += 1
            }
        }
    }

    fun markStoredAndCryptographicallyVerified(index: Int): ChunkStoreResult {
        if (index !in stored.indices) return ChunkStoreResult.OUT_OF_RANGE
        if (stored[index]) return ChunkStoreResult.DUPLICATE
        stored[index] = true
        storedChunkCount += 1
        return ChunkStoreResult.STORED
    }

    fun missingRanges(maxRanges: Int = FileProtocolValidation.MAX_RANGES): List<ChunkRange> {
        require(maxRanges > 0)
        val ranges = mutableListOf<ChunkRange>()
        var index = 0
        // Stops after maxRanges runs and leaves later gaps for another request; flags [T,F,F,T,F]
        // give (1,2) then (4,1).
        while (index < stored.size && ranges.size < maxRanges) {
            while (index < stored.size && stored[index]) index += 1
            if (index >= stored.size) break
            val start = index
            while (index < stored.size && !stored[index]) index += 1
            ranges += ChunkRange(start, index - start)
        }
        return ranges
    }
}
