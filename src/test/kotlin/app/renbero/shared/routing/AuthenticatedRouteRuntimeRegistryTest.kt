/*
 * Tests AuthenticatedRouteRuntimeRegistry, which keeps one AuthenticatedRouteState per
 * TransportKind, guarded by an attach token and a monotonic transition time. Its snapshot turns
 * those states into a NetworkSnapshot for RoutePlanner, so a transport counts for routing only
 * while it is attached and ready.
 */
package app.renbero.shared.routing

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AuthenticatedRouteRuntimeRegistryTest {
    /**
     * ready sets both authenticated and reachable, and connected follows it unless given, so one
     * flag makes a route usable or not.
     */
    private fun route(
        transport: TransportKind,
        token: Long = 1,
        atMs: Long = 100,
        ready: Boolean = true,
        connected: Boolean = ready,
    ) = AuthenticatedRouteState(
        transport = transport,
        attachToken = token,
        capabilityAvailable = true,
        consentGranted = true,
        connected = connected,
        authenticated = ready,
        reachable = ready,
        transitionMonotonicMs = atMs,
        queueDepth = 0,
        deliveryAcksReceived = 0,
        lastSendResult = RouteIoResult.IDLE,
        lastReceiveResult = RouteIoResult.IDLE,
        sendTimeoutMs = 5_000,
        receiveTimeoutMs = 5_000,
    )

    @Test
    fun `attached routes feed the route planner`() {
        val registry = AuthenticatedRouteRuntimeRegistry()
        assertTrue(registry.attach(route(TransportKind.WEBRTC_DIRECT)))
        assertTrue(registry.attach(route(TransportKind.LOCAL_LAN, ready = false)))
        // LAN is attached but not ready, so the planner logs LOCAL_PEER_UNREACHABLE first and then
        // takes the ready direct route.
        val network = registry.snapshot().toNetworkSnapshot()
        val decision = RoutePlanner().choose(UserTransportPolicy(), network, RouteRequest(ContentClass.TEXT, 10))
        assertEquals(TransportKind.WEBRTC_DIRECT, decision.transport)
        assertEquals(RouteReason.LOCAL_PEER_UNREACHABLE, decision.considered.first())
    }

    @Test
    fun `stale tokens and earlier times are refused`() {
        val registry = AuthenticatedRouteRuntimeRegistry()
        // A second attach with the same token is refused. Updates with an older token or an
        // earlier time are refused, while an equal time with the current token is accepted.
        assertTrue(registry.attach(route(TransportKind.BLE, token = 2)))
        assertFalse(registry.attach(route(TransportKind.BLE, token = 2)))
        assertFalse(registry.update(route(TransportKind.BLE, token = 1, atMs = 200)))
        assertFalse(registry.update(route(TransportKind.BLE, token = 2, atMs = 99)))
        assertTrue(registry.update(route(TransportKind.BLE, token = 2, atMs = 100, ready = false)))
        // That accepted update marks BLE not ready, and a transport that was never attached cannot
        // be updated.
        assertFalse(registry.snapshot().isRouteReady(TransportKind.BLE))
        assertFalse(registry.update(route(TransportKind.COURIER)))

        // A newer token replaces the attachment, so detaching with token 2 fails and only token 3
        // removes the route.
        assertTrue(registry.attach(route(TransportKind.BLE, token = 3)))
        assertFalse(registry.detach(TransportKind.BLE, 2))
        assertEquals(3L, registry.snapshot().state(TransportKind.BLE)?.attachToken)
        assertTrue(registry.detach(TransportKind.BLE, 3))
        assertEquals(emptyList(), registry.snapshot().routes)
    }

    @Test
    fun `each route lands on its own network field`() {
        val registry = AuthenticatedRouteRuntimeRegistry()
        registry.attach(route(TransportKind.LOCAL_LAN))
        registry.attach(route(TransportKind.P2P_WIFI, ready = false))
        registry.attach(route(TransportKind.TURN_RELAY))
        // The mailbox needs no live connection to be ready.
        registry.attach(route(TransportKind.ENCRYPTED_MAILBOX, connected = false))
        registry.attach(route(TransportKind.COURIER))
        // LAN sets localPeerReachable, and the unready P2P route marks Wi-Fi as supported but not
        // reachable. Online delivery is available with the relay and mailbox attached, but
        // receiverOnline stays false without a direct route. Cellular, constrained and the byte
        // count come from the snapshot arguments, and metered keeps its default.
        assertEquals(
            NetworkSnapshot(
                localPeerReachable = true,
                peerToPeerWifiSupported = true,
                peerToPeerWifiReachable = false,
                onlineAvailable = true,
                receiverOnline = false,
                cellular = true,
                metered = false,
                constrained = true,
                relayAvailable = true,
                mailboxAvailable = true,
                bleReachable = false,
                courierReachable = true,
                onlineBytesUsedThisMonth = 42,
            ),
            registry.snapshot(cellular = true, constrained = true, onlineBytesUsedThisMonth = 42).toNetworkSnapshot(),
        )
    }
}
