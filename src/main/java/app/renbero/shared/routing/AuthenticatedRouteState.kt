package app.renbero.shared.routing

/**
 * Latest known state of an authenticated route.
 *
 * This data class is a closed value object: every field is
 * required, and `init` rejects nonsense values.
 */
data class AuthenticatedRouteState(
    val transport: TransportKind,
    val attachToken: Long,
    val capabilityAvailable: Boolean,
    val consentGranted: Boolean,
    val connected: Boolean,
    val authenticated: Boolean,
    val reachable: Boolean,
    val transitionMonotonicMs: Long,
    val queueDepth: Int,
    val deliveryAcksReceived: Long,
    val lastSendResult: RouteIoResult,
    val lastReceiveResult: RouteIoResult,
    val sendTimeoutMs: Long,
    val receiveTimeoutMs: Long,
) {
    init {
        // Zero is rejected, so the smallest valid token is 1.
        require(attachToken > 0) { "attachToken must be positive" }
        // Zero is allowed here and for the counts below; only negative values throw.
        require(transitionMonotonicMs >= 0) { "transitionMonotonicMs must be non-negative" }
        require(queueDepth >= 0) { "queueDepth must be non-negative" }
        require(deliveryAcksReceived >= 0) { "deliveryAcksReceived must be non-negative" }
        // Both timeouts must lie in 1..60_000 ms inclusive. 0 and 60_001 throw
        // IllegalArgumentException, and so does copy() with such values, since copy also runs this
        // init.
        require(sendTimeoutMs in 1..MAX_ROUTE_IO_TIMEOUT_MS) {
            "sendTimeoutMs must be bounded"
        }
        require(receiveTimeoutMs in 1..MAX_ROUTE_IO_TIMEOUT_MS) {
            "receiveTimeoutMs must be bounded"
        }
    }

    /** True iff every authenticity precondition holds. */
    val routeReady: Boolean
        get() = capabilityAvailable &&
            consentGranted &&
            authenticated &&
            reachable &&
            (transport == TransportKind.ENCRYPTED_MAILBOX || connected)

    /**
     * True iff this state alone may be used to advertise the
     * capability. Advertising does not require `routeReady`.
     */
    val mayAdvertiseCapability: Boolean
        get() = capabilityAvailable && consentGranted

    companion object {
        /** Maximum legal send / receive timeout. */
        const val MAX_ROUTE_IO_TIMEOUT_MS: Long = 60_000L
    }
}
