/*
 * The overall state of a route decision: in use, waiting, or unavailable.
 */
package app.renbero.shared.routing

enum class RouteDisposition {
    ACTIVE,
    WAITING_FOR_ALLOWED_NETWORK,
    UNAVAILABLE,
}
