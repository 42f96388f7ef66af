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
    val largeFileWifiOnlyBytes: Long = 25L * 1024L * 1024L,
    val slowBleWarningBytes: Long = 5L * 1024L * 1024L,
    val monthlyOnlineLimitBytes: Long = 1_073_741_824L,
) {
    /**
     * Zero passes every check. Only negative thresholds or limits throw IllegalArgumentException,
     * so a bad policy fails at construction.
     */
    init {
        require(largeFileWifiOnlyBytes >= 0) { "largeFileWifiOnlyBytes must be non-negative" }
        require(slowBleWarningBytes >= 0) { "slowBleWarningBytes must be non-negative" }
        // The default monthly limit 1_073_741_824 equals 1024³ bytes (1 GiB).
        require(monthlyOnlineLimitBytes >= 0) { "monthlyOnlineLimitBytes must be non-negative" }
    }
}
