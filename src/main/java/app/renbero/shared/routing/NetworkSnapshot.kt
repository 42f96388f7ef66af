/*
 * Records network and peer reachability flags, all false by default, along with a monthly online
 * byte count.
 */
package app.renbero.shared.routing

data class NetworkSnapshot(
    val localPeerReachable: Boolean = false,
    val peerToPeerWifiSupported: Boolean = false,
    val peerToPeerWifiReachable: Boolean = false,
    val onlineAvailable: Boolean = false,
    val receiverOnline: Boolean = false,
    val cellular: Boolean = false,
    val metered: Boolean = false,
    val constrained: Boolean = false,
    val relayAvailable: Boolean = false,
    val mailboxAvailable: Boolean = false,
    val bleReachable: Boolean = false,
    val courierReachable: Boolean = false,
    val onlineBytesUsedThisMonth: Long = 0,
) {
    init {
        // Only the byte count is checked, so the flags allow any combination. A negative count
        // makes require throw IllegalArgumentException, and zero (the default) passes.
        require(onlineBytesUsedThisMonth >= 0) {
            "onlineBytesUsedThisMonth must be non-negative"
        }
    }
}
