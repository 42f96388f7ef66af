/*
 * Enumerates lifecycle stages; the tracker treats the last four as terminal.
 */
package app.renbero.shared.file

enum class TransferLifecycle {
    PREPARING,
    WAITING_ACCEPT,
    WAITING_ROUTE,
    TRANSFERRING,
    VERIFYING,
    PAUSED,
    COMPLETED,
    CANCELLED,
    FAILED,
    EXPIRED,
}
