/*
 * Holds one routing outcome: its disposition, the chosen transport, the deciding reason and the
 * reasons weighed, and requires that only active decisions carry a transport.
 */
package app.renbero.shared.routing

data class RouteDecision(
    val disposition: RouteDisposition,
    val transport: TransportKind?,
    val reason: RouteReason,
    val considered: List<RouteReason>,
) {
    init {
        require((disposition == RouteDisposition.ACTIVE) == (transport != null)) {
            "Only active decisions may contain a selected transport"
        }
    }
}
