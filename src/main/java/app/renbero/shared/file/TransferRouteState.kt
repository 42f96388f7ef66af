/*
 * Immutable snapshot pairing a lifecycle with its transport and last route decision, both
 * nullable.
 */
package app.renbero.shared.file

import app.renbero.shared.routing.RouteDecision
import app.renbero.shared.routing.TransportKind

data class TransferRouteState(
    val lifecycle: TransferLifecycle,
    val transport: TransportKind?,
    val routeDecision: RouteDecision?,
)
