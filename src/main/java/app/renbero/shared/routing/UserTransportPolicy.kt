/*
 * Holds a user's per-transport permissions and byte-size thresholds; the defaults allow most
 * transports but keep peer-to-peer Wi-Fi and cellular file transfer off.
 */
package app.renbero.shared.routing

data class UserTransportPolicy(
    val allowLocalNetwork: Boolean = true,
    val allowPeerToPeerWifi: Boolean = false,
    val allowCellularForText: Boolean = true,
    val allowCellularForFiles: Boolean = false,
    val allowRelay: Boolean = true,
    val allowMailbox: Boolean = true,
    val allowLargeFilesOverBle: Boolean = true,
    val allowFileCourier: Boolean = true,
    val largeFileWifiOnlyBytes: Long = 25L * MEBIBYTE,
    val slowBleWarningBytes: Long = 5L * MEBIBYTE,
    val monthlyOnlineLimitBytes: Long = GIBIBYTE,
) {
    /**
     * Only the three byte limits are checked, and zero passes, so a zero threshold is accepted.
     */
    init {
        require(largeFileWifiOnlyBytes >= 0) { "largeFileWifiOnlyBytes must be non-negative" }
        require(slowBleWarningBytes >= 0) { "slowBleWarningBytes must be non-negative" }
        require(monthlyOnlineLimitBytes >= 0) { "monthlyOnlineLimitBytes must be non-negative" }
    }
}
