/*
 * Holds a transfer's lifecycle and route as one immutable state that is replaced on each change.
 * update maps a route decision either to TRANSFERRING with its transport or back to WAITING_ROUTE,
 * and it does nothing once a terminal lifecycle is reached. complete, cancel and fail set their
 * lifecycle directly.
 */
package app.renbero.shared.file

import app.renbero.shared.routing.RouteDecision
import app.renbero.shared.routing.RouteDisposition

/** Tracks a transfer's lifecycle together with the route it currently uses; terminal states are final. */
class TransferRouteTracker(
    initialLifecycle: TransferLifecycle = TransferLifecycle.WAITING_ROUTE,
) {
    var state: TransferRouteState =
        TransferRouteState(
            lifecycle = initialLifecycle,
            transport = null,
            routeDecision = null,
        )
        private set

    fun update(decision: RouteDecision): TransferRouteState {
        // Returns the unchanged state, so a late route decision cannot revive a finished transfer.
        if (state.lifecycle in TERMINAL) return state
        state =
            when (decision.disposition) {
                // An ACTIVE decision must carry a transport; a null one throws here and leaves the
                // previous state in place.
                RouteDisposition.ACTIVE ->
                    TransferRouteState(
                        lifecycle = TransferLifecycle.TRANSFERRING,
                        transport = requireNotNull(decision.transport),
                        routeDecision = decision,
                    )
                RouteDisposition.WAITING_FOR_ALLOWED_NETWORK,
                RouteDisposition.UNAVAILABLE,
                ->
                    TransferRouteState(
                        lifecycle = TransferLifecycle.WAITING_ROUTE,
                        transport = null,
                        routeDecision = decision,
                    )
            }
        return state
    }

    fun complete() {
        state = state.copy(lifecycle = TransferLifecycle.COMPLETED)
    }

    fun cancel() {
        // Cancel and fail drop the transport but keep the last route decision, while complete
        // keeps both.
        state = state.copy(lifecycle = TransferLifecycle.CANCELLED, transport = null)
    }

    fun fail() {
        state = state.copy(lifecycle = TransferLifecycle.FAILED, transport = null)
    }

    private companion object {
        val TERMINAL =
            setOf(
                TransferLifecycle.COMPLETED,
                TransferLifecycle.CANCELLED,
                TransferLifecycle.FAILED,
                TransferLifecycle.EXPIRED,
            )
    }
}
