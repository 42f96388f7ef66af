/*
 * Holds an immutable view of attached routes, network flags and monthly online byte use. It
 * answers per-transport questions and flattens itself into a positional NetworkSnapshot.
 */
package app.renbero.shared.routing

data class AuthenticatedRouteRuntimeSnapshot(
    val routes: List<AuthenticatedRouteState>,
    val cellular: Boolean = false,
    val metered: Boolean = false,
    val constrained: Boolean = false,
    val onlineBytesUsedThisMonth: Long = 0
) {
    init {
        // Two routes with the same transport fail construction, matching the registry's
        // one-state-per-transport map.
        require(routes.map { it.transport }.toSet().size == routes.size) { "only one attached state per transport is allowed" }
        require(onlineBytesUsedThisMonth >= 0) { "onlineBytesUsedThisMonth must be non-negative" }
    }

    fun state(transport: TransportKind): AuthenticatedRouteState? = routes.firstOrNull { it.transport == transport }

    /**
     * A transport with no attached state counts as not ready.
     */
    fun isRouteReady(transport: TransportKind): Boolean = state(transport)?.routeReady ?: false

    /**
     * The LinkedHashSet keeps the order of the routes list.
     */
    fun advertisedTransports(): Set<TransportKind> =
        routes.filter { it.mayAdvertiseCapability }.mapTo(LinkedHashSet()) { it.transport }

    fun toNetworkSnapshot(): NetworkSnapshot {
        // Online counts as published when any online transport is available, consented and reachable.
        val onlinePublished = listOf(
            TransportKind.WEBRTC_DIRECT,
            TransportKind.TURN_RELAY,
            TransportKind.ENCRYPTED_MAILBOX
        ).any { transport ->
            val route = state(transport) ?: return@any false
            // Unlike the ready flags below, this ignores routeReady.
            route.capabilityAvailable && route.consentGranted && route.reachable
        }
        // P2P Wi-Fi supplies two values: whether it may advertise and whether it is ready. If no
        // state is attached, both are false.
        val p2p = state(TransportKind.P2P_WIFI)
        // The arguments are positional, so their order must follow NetworkSnapshot's constructor
        // parameters.
        return NetworkSnapshot(
            isRouteReady(TransportKind.LOCAL_LAN),
            p2p?.mayAdvertiseCapability ?: false,
            isRouteReady(TransportKind.P2P_WIFI),
            onlinePublished,
            isRouteReady(TransportKind.WEBRTC_DIRECT),
            cellular,
            metered,
            constrained,
            isRouteReady(TransportKind.TURN_RELAY),
            isRouteReady(TransportKind.ENCRYPTED_MAILBOX),
            isRouteReady(TransportKind.BLE),
            isRouteReady(TransportKind.COURIER),
            onlineBytesUsedThisMonth
        )
    }
}
