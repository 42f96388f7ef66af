/*
 * Keeps at most one attached route state per transport and guards every change with the attach
 * token. Attach must raise the token, while update and detach must match the current one, so calls
 * with an older token return false and change nothing.
 */
package app.renbero.shared.routing

class AuthenticatedRouteRuntimeRegistry {
    private val attached = linkedMapOf<TransportKind, AuthenticatedRouteState>()

    fun attach(state: AuthenticatedRouteState): Boolean {
        val current = attached[state.transport]
        // Example: with token 5 attached, attaching token 4 or 5 is refused, and token 6 replaces
        // it.
        if (current != null && state.attachToken <= current.attachToken) return false
        attached[state.transport] = state
        return true
    }

    fun update(state: AuthenticatedRouteState): Boolean {
        val current = attached[state.transport] ?: return false
        // Also rejects updates whose transition time moves backwards. Equal times still apply.
        if (current.attachToken != state.attachToken ||
            state.transitionMonotonicMs < current.transitionMonotonicMs
        ) return false
        attached[state.transport] = state
        return true
    }

    fun detach(transport: TransportKind, attachToken: Long): Boolean {
        val current = attached[transport] ?: return false
        if (current.attachToken != attachToken) return false
        attached.remove(transport)
        return true
    }

    /**
     * Routes are sorted by transport enum ordinal, so the result does not depend on attach order.
     */
    fun snapshot(
        cellular: Boolean = false,
        metered: Boolean = false,
        constrained: Boolean = false,
        onlineBytesUsedThisMonth: Long = 0L
    ): AuthenticatedRouteRuntimeSnapshot =
        AuthenticatedRouteRuntimeSnapshot(
            routes = attached.values.sortedBy { it.transport.ordinal },
            cellular = cellular,
            metered = metered,
            constrained = constrained,
            onlineBytesUsedThisMonth = onlineBytesUsedThisMonth
        )
}
