/*
 * One circle member with a role, joining epoch and one or more devices. The constructor rejects
 * epochs below 1, empty or oversized device lists, and device serials that fail isStrictlySorted.
 */
package app.renbero.shared.circle

class CircleMember(
    val rootIdentityId: CircleRootId,
    val role: CircleRole,
    val joinedEpoch: Long,
    devices: List<CircleDevice>
) {
    /**
     * toList copies the list, so later changes to the caller's list do not affect this member.
     */
    val devices: List<CircleDevice> = devices.toList()

    init {
        require(joinedEpoch >= 1L) { "invalid joined epoch" }
        require(this.devices.isNotEmpty()) { "circle member must have a device" }
        require(this.devices.size <= CIRCLE_MAX_DEVICES_PER_MEMBER) { "too many member devices" }
        require(isStrictlySorted(this.devices.map { it.serial.copyBytes() })) { "devices must be canonical" }
    }
}
