/*
 * Holds a transfer's lifecycle stage, failure reason and update time, and rejects inconsistent
 * combinations at construction.
 */
package app.renbero.shared.file

data class DurableTransferState(
    val lifecycle: TransferLifecycle,
    val failure: TransferFailure = TransferFailure.NONE,
    val updatedAtMs: Long,
) {
    init {
        require(updatedAtMs >= 0L) { "negative transfer update time" }
        // Only FAILED, EXPIRED, WAITING_ROUTE and PAUSED may carry a failure; any other stage with
        // a failure other than NONE throws.
        require(
            lifecycle == TransferLifecycle.FAILED ||
                lifecycle == TransferLifecycle.EXPIRED ||
                lifecycle == TransferLifecycle.WAITING_ROUTE ||
                lifecycle == TransferLifecycle.PAUSED ||
                failure == TransferFailure.NONE,
        ) { "active transfer cannot retain an unrelated failure" }
        // EXPIRED must pair with failure EXPIRED, so relying on the default NONE fails here.
        require(lifecycle != TransferLifecycle.EXPIRED || failure == TransferFailure.EXPIRED) {
            "expired lifecycle requires expired failure"
        }
    }
}
