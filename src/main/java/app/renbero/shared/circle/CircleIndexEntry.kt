/*
 * Holds one validated sync-index record. The constructor rejects a revision below 1, a negative
 * timestamp or a wrong-length hash, and copies the hash so later changes to the caller's array
 * can't reach it.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial

/** One sync-index entry for a chat message or file. */
class CircleIndexEntry {
    val objectId: CircleIndexObjectId
    val authorDeviceSerial: DeviceSerial
    val revision: Long
    val modifiedAtMs: Long
    val kind: CircleIndexKind
    val state: CircleIndexState
    /**
     * Kept private because arrays are mutable. It is exposed only through copyContentHash and
     * compared by content in sameValue, since the class doesn't override equals.
     */
    private val hash: ByteArray

    constructor(
        objectId: CircleIndexObjectId,
        authorDeviceSerial: DeviceSerial,
        revision: Long,
        modifiedAtMs: Long,
        kind: CircleIndexKind,
        state: CircleIndexState,
        contentHash: ByteArray,
    ) {
        require(revision >= 1) { "invalid sync-index revision" }
        require(modifiedAtMs >= 0) { "invalid sync-index timestamp" }
        require(contentHash.size == CIRCLE_HASH_BYTES) {
            "invalid sync-index content hash"
        }

        this.objectId = objectId
        this.authorDeviceSerial = authorDeviceSerial
        this.revision = revision
        this.modifiedAtMs = modifiedAtMs
        this.kind = kind
        this.state = state
        hash = contentHash.copyOf()
    }

    /**
     * Returns a fresh copy on each call, so callers can't alter the stored hash.
     */
    fun copyContentHash(): ByteArray = hash.copyOf()

    /** Compares every field, including the content hash. */
    fun sameValue(other: CircleIndexEntry): Boolean =
        objectId == other.objectId &&
            authorDeviceSerial == other.authorDeviceSerial &&
            revision == other.revision &&
            modifiedAtMs == other.modifiedAtMs &&
            kind == other.kind &&
            state == other.state &&
            hash.contentEquals(other.hash)
}
