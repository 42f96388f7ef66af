/*
 * Keeps one entry per object for a single circle and merges deltas into it as a unit. apply stages
 * every incoming entry in a separate map and commits only at the end, so a conflict leaves the
 * stored entries untouched. The read methods return the stored entries sorted by object id.
 */
package app.renbero.shared.circle

class CircleSyncIndex(val circleId: CircleId) {
    private val entries = LinkedHashMap<CircleIndexObjectId, CircleIndexEntry>()

    /**
     * Returns CONFLICT, NO_CHANGE or APPLIED. It throws if the delta belongs to another circle.
     */
    fun apply(delta: CircleIndexDelta): CircleIndexApplyResult {
        if (delta.circleId != circleId) throw IllegalArgumentException("wrong circle index")
        val replacements = LinkedHashMap<CircleIndexObjectId, CircleIndexEntry>()
        for (incoming in delta.entries) {
            // Staged entries are checked first, so duplicate ids within one delta are merged
            // against each other, not only against the stored entry.
            val current = replacements[incoming.objectId] ?: entries[incoming.objectId]
            if (current == null) {
                replacements[incoming.objectId] = incoming
                continue
            }
            val revisionComparison = incoming.revision.compareTo(current.revision)
            val authorComparison = compareUnsigned(
                incoming.authorDeviceSerial.copyBytes(),
                current.authorDeviceSerial.copyBytes(),
            )
            // Higher revision wins. On equal revisions the larger author serial under
            // compareUnsigned wins, so revision 3 from serial 02 replaces revision 3 from serial
            // 01. A full tie is a conflict only when the values differ.
            when {
                revisionComparison > 0 || revisionComparison == 0 && authorComparison > 0 ->
                    replacements[incoming.objectId] = incoming
                revisionComparison < 0 || revisionComparison == 0 && authorComparison < 0 -> Unit
                !incoming.sameValue(current) -> return CircleIndexApplyResult.CONFLICT
            }
        }
        // Staged entries that match what is already stored do not count as a change.
        val changed = replacements.any { (id, value) -> entries[id]?.sameValue(value) != true }
        if (!changed) return CircleIndexApplyResult.NO_CHANGE
        entries.putAll(replacements)
        return CircleIndexApplyResult.APPLIED
    }

    fun materialized(): List<CircleIndexEntry> =
        canonicalEntries().filter { it.state == CircleIndexState.PRESENT }

    /**
     * Sorting by compareUnsigned of the id bytes gives every index the same order, whatever order
     * the entries arrived in.
     */
    fun canonicalEntries(): List<CircleIndexEntry> = entries.values.sortedWith { left, right ->
        compareUnsigned(left.objectId.copyBytes(), right.objectId.copyBytes())
    }
}

const val CIRCLE_INDEX_OBJECT_ID_BYTES = 16

const val CIRCLE_INDEX_NONCE_BYTES = 12

const val CIRCLE_INDEX_MAX_ENTRIES = 512

const val CIRCLE_INDEX_MAX_SEALED_BYTES = 64 * 1024
