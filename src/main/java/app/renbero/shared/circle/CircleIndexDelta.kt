package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial

/**
 * A bounded delta of at most 512 entries, strictly sorted by object id.
 * An empty entry list is allowed.
 */
class CircleIndexDelta {
    val circleId: CircleId
    val epoch: Long
    val senderDeviceSerial: DeviceSerial
    val entries: List<CircleIndexEntry>

    constructor(
        circleId: CircleId,
        epoch: Long,
        senderDeviceSerial: DeviceSerial,
        entries: List<CircleIndexEntry>,
    ) {
        require(epoch >= 1) { "invalid sync-index epoch" }
        require(entries.size <= CIRCLE_INDEX_MAX_ENTRIES) {
            "too many sync-index entries"
        }
        // Sorting is checked on the raw object id bytes, so the encoded entry order is canonical.
        require(isStrictlySorted(entries.map { it.objectId.copyBytes() })) {
            "sync-index entries must be canonical"
        }

        this.circleId = circleId
        this.epoch = epoch
        this.senderDeviceSerial = senderDeviceSerial
        // toList makes a new list, so later changes to the caller's list do not reach the delta.
        this.entries = entries.toList()
    }
}
