/*
 * The outcome states of route I/O: idle, succeeded, failed or timed out.
 */
package app.renbero.shared.routing

enum class RouteIoResult {
    IDLE,
    SUCCEEDED,
    FAILED,
    TIMED_OUT,
}
