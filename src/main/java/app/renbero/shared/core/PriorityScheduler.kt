/*
 * Holds outbound work in a queue with two limits, item count and total encoded bytes, and hands
 * out the most urgent item first. offer admits work and evicts lower-ranked items to make room.
 * poll and remove take items out, and snapshot reports counts. The list, the id set and the byte
 * total must stay in step, so every method that changes one also changes the other two. A smaller
 * priority number means more urgent.
 */
package app.renbero.shared.core

class PriorityScheduler(
    private val maxItems: Int = 2_048,
    private val maxEncodedBytes: Long = 64L * 1024 * 1024,
) {
    private val queued = mutableListOf<OutboundWork>()
    /**
     * Mirrors the ids of queued items so duplicate checks avoid a list scan.
     */
    private val ids = mutableSetOf<String>()
    /**
     * Running sum of encodedBytes over queued items.
     */
    private var encodedBytes = 0L

    init {
        require(maxItems > 0) { "maxItems must be positive" }
        require(maxEncodedBytes > 0) { "maxEncodedBytes must be positive" }
    }

    fun offer(work: OutboundWork): OfferResult {
        // A repeated id is refused before anything changes, so the queued copy stays as it is.
        if (!ids.add(work.id)) {
            return OfferResult.Duplicate
        }
        // An item larger than the whole byte budget could never fit, so it is refused before any
        // eviction.
        if (work.encodedBytes > maxEncodedBytes) {
            ids.remove(work.id)
            return OfferResult.RejectedCapacity
        }

        val evicted = mutableListOf<IndexedValue<OutboundWork>>()
        // Evicts until both limits leave room. For example, with maxItems 2 and two FILE_CHUNK
        // items queued, offering TEXT evicts the older FILE_CHUNK.
        while (queued.size >= maxItems || encodedBytes + work.encodedBytes > maxEncodedBytes) {
            val candidateIndex = evictionCandidateFor(work.queueClass)
            if (candidateIndex < 0) {
                ids.remove(work.id)
                // A refused offer leaves the queue as it was: what this loop evicted goes back in
                // place, last removed first.
                evicted.asReversed().forEach { (index, item) ->
                    queued.add(index, item)
                    ids += item.id
                    encodedBytes += item.encodedBytes
                }
                return OfferResult.RejectedCapacity
            }
            val removed = queued.removeAt(candidateIndex)
            ids.remove(removed.id)
            encodedBytes -= removed.encodedBytes
            // Saves the original index so a refused offer can put each evicted item back at its
            // old place.
            evicted += IndexedValue(candidateIndex, removed)
        }

        queued += work
        encodedBytes += work.encodedBytes
        // Reports the evicted ids in the order they were removed.
        return OfferResult.Enqueued(evicted.map { it.value.id })
    }

    fun poll(): OutboundWork? {
        if (queued.isEmpty()) {
            return null
        }
        // Linear scan: the lowest priority number wins, and ties go to the smaller sequence. For
        // example, TEXT with sequence 9 is served before FILE_CHUNK with sequence 1.
        var bestIndex = 0
        for (index in 1 until queued.size) {
            val candidate = queued[index]
            val best = queued[bestIndex]
            if (
                candidate.queueClass.priority < best.queueClass.priority ||
                (candidate.queueClass.priority == best.queueClass.priority && candidate.sequence < best.sequence)
            ) {
                bestIndex = index
            }
        }
        val selected = queued.removeAt(bestIndex)
        ids.remove(selected.id)
        encodedBytes -= selected.encodedBytes
        return selected
    }

    fun remove(id: String): OutboundWork? {
        // Ids are unique in the queue, so at most one item matches.
        val index = queued.indexOfFirst { it.id == id }
        if (index < 0) {
            return null
        }
        val removed = queued.removeAt(index)
        ids.remove(removed.id)
        encodedBytes -= removed.encodedBytes
        return removed
    }

    fun clear() {
        queued.clear()
        ids.clear()
        encodedBytes = 0
    }

    fun snapshot(): QueueSnapshot =
        QueueSnapshot(
            itemCount = queued.size,
            encodedBytes = encodedBytes,
            byClass = QueueClass.entries.associateWith { queueClass ->
                queued.count { it.queueClass == queueClass }
            },
        )

    // Picks the least important queued item ranked below the incoming class, oldest first among equals; -1 if none.
    private fun evictionCandidateFor(incoming: QueueClass): Int {
        var selected = -1
        for (index in queued.indices) {
            val current = queued[index]
            // Only items of strictly less urgent classes qualify. CONTROL can evict any other
            // class, and FILE_CHUNK evicts nothing.
            if (current.queueClass.priority <= incoming.priority) {
                continue
            }
            if (
                selected < 0 ||
                current.queueClass.priority > queued[selected].queueClass.priority ||
                (
                    current.queueClass.priority == queued[selected].queueClass.priority &&
                        current.sequence < queued[selected].sequence
                    )
            ) {
                selected = index
            }
        }
        return selected
    }
}
