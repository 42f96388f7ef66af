/*
 * Enumerates the failure causes a transfer can report, including a NONE value.
 */
package app.renbero.shared.file

enum class TransferFailure {
    NONE,
    ROUTE_UNAVAILABLE,
    POLICY_BLOCKED,
    QUOTA_EXCEEDED,
    REJECTED,
    UNSAFE,
    AUTHENTICATION_FAILED,
    IO_FAILURE,
    SOURCE_UNAVAILABLE,
    EXPIRED,
}
