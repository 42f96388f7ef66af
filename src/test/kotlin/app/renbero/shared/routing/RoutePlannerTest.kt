/*
 * Pins the order in which RoutePlanner.choose tries transports and the reasons it logs. For text
 * it tries LAN, P2P Wi-Fi, BLE and courier, then direct, relay and mailbox online. Each decision
 * holds a disposition, the chosen transport, a final reason and a considered list of every reason
 * met on the way; the tests compare that list whole or in part. Policy flags, network facts and
 * the request's class and size can switch routes off, turn a choice into a wait, or leave nothing
 * available.
 */
package app.renbero.shared.routing

import kotlin.test.Test
import kotlin.test.assertEquals

class RoutePlannerTest {
    private val planner = RoutePlanner()
    /**
     * Most cases use this 200-byte text. The default policy allows cellular for text and local
     * networks, but not P2P Wi-Fi.
     */
    private val text = RouteRequest(ContentClass.TEXT, 200)
    private val online = NetworkSnapshot(onlineAvailable = true)

    private fun choose(
        network: NetworkSnapshot,
        request: RouteRequest = text,
        policy: UserTransportPolicy = UserTransportPolicy(),
    ) = planner.choose(policy, network, request)

    @Test
    fun `a reachable LAN peer is chosen first`() {
        val decision = choose(NetworkSnapshot(localPeerReachable = true, onlineAvailable = true, receiverOnline = true))
        // Even with the receiver online, a reachable LAN peer ends the search at once, so
        // considered holds one reason.
        assertEquals(RouteDecision(RouteDisposition.ACTIVE, TransportKind.LOCAL_LAN, RouteReason.SELECTED_LOCAL_LAN, listOf(RouteReason.SELECTED_LOCAL_LAN)), decision)
    }

    @Test
    fun `P2P Wi-Fi comes next when the policy allows it`() {
        val network = NetworkSnapshot(peerToPeerWifiSupported = true, peerToPeerWifiReachable = true)
        assertEquals(
            listOf(RouteReason.LOCAL_PEER_UNREACHABLE, RouteReason.SELECTED_P2P_WIFI),
            choose(network, policy = UserTransportPolicy(allowPeerToPeerWifi = true)).considered,
        )
        // Under the default policy the second reason becomes P2P_WIFI_DISABLED, and planning moves
        // on.
        assertEquals(RouteReason.P2P_WIFI_DISABLED, choose(network).considered[1])
    }

    @Test
    fun `text goes over BLE or courier before any online route`() {
        // BLE wins over a direct route even when the receiver is online, and without BLE the
        // courier is taken next.
        assertEquals(TransportKind.BLE, choose(online.copy(receiverOnline = true, bleReachable = true)).transport)
        assertEquals(
            listOf(
                RouteReason.LOCAL_PEER_UNREACHABLE,
                RouteReason.P2P_WIFI_DISABLED,
                RouteReason.BLE_UNREACHABLE,
                RouteReason.SELECTED_COURIER,
            ),
            choose(online.copy(receiverOnline = true, courierReachable = true)).considered,
        )
    }

    @Test
    fun `online routes go direct, then relay, then mailbox`() {
        // A direct route needs the receiver online. Otherwise the relay is used, and with the
        // relay disabled the mailbox is used.
        assertEquals(TransportKind.WEBRTC_DIRECT, choose(online.copy(receiverOnline = true)).transport)
        assertEquals(TransportKind.TURN_RELAY, choose(online.copy(relayAvailable = true, mailboxAvailable = true)).transport)
        val mailbox = choose(online.copy(relayAvailable = true, mailboxAvailable = true), policy = UserTransportPolicy(allowRelay = false))
        assertEquals(TransportKind.ENCRYPTED_MAILBOX, mailbox.transport)
        assertEquals(
            listOf(RouteReason.RECEIVER_OFFLINE, RouteReason.RELAY_DISABLED, RouteReason.SELECTED_ENCRYPTED_MAILBOX),
            mailbox.considered.takeLast(3),
        )
        // Forbidding asynchronous delivery rules out the mailbox, and with the receiver offline
        // nothing is left, so the decision is UNAVAILABLE.
        val noDelay = choose(online.copy(mailboxAvailable = true), RouteRequest(ContentClass.TEXT, 200, asynchronousDeliveryAllowed = false))
        assertEquals(RouteDisposition.UNAVAILABLE, noDelay.disposition)
        assertEquals(RouteReason.NO_ROUTE_AVAILABLE, noDelay.reason)
    }

    @Test
    fun `files fall back to BLE or courier with size warnings`() {
        val file = RouteRequest(ContentClass.FILE_VIDEO, 8 * MEBIBYTE)
        // An 8 MiB video still goes over BLE by default, with BLE_LARGE_FILE_SLOW logged before
        // the choice.
        val ble = choose(NetworkSnapshot(bleReachable = true, courierReachable = true), file)
        assertEquals(TransportKind.BLE, ble.transport)
        assertEquals(listOf(RouteReason.BLE_LARGE_FILE_SLOW, RouteReason.SELECTED_BLE), ble.considered.takeLast(2))

        // With large files barred from BLE, the courier is chosen and warns that the file may need
        // several encounters.
        val courier = choose(
            NetworkSnapshot(bleReachable = true, courierReachable = true),
            file,
            UserTransportPolicy(allowLargeFilesOverBle = false),
        )
        assertEquals(
            listOf(RouteReason.BLE_FILE_TOO_LARGE, RouteReason.COURIER_LARGE_FILE_MULTIPLE_ENCOUNTERS, RouteReason.SELECTED_COURIER),
            courier.considered.takeLast(3),
        )
    }

    /** Reasons every offline-local, BLE-less and courier-less decision records on its way. */
    private val routine = setOf(
        RouteReason.LOCAL_PEER_UNREACHABLE,
        RouteReason.P2P_WIFI_DISABLED,
        RouteReason.BLE_UNREACHABLE,
        RouteReason.COURIER_UNREACHABLE,
    )

    @Test
    fun `cellular, metered, constrained and quota rules block online delivery`() {
        // Runs one blocked case with the receiver online and asserts that it waits. It returns
        // only the non-routine reasons, so each rule shows up as the single reason that blocked
        // it.
        fun block(network: NetworkSnapshot, request: RouteRequest, policy: UserTransportPolicy = UserTransportPolicy()) =
            choose(network.copy(receiverOnline = true), request, policy).let {
                assertEquals(RouteDisposition.WAITING_FOR_ALLOWED_NETWORK, it.disposition)
                assertEquals(RouteReason.WAITING_FOR_POLICY_CHANGE_OR_NETWORK, it.reason)
                it.considered - routine
            }
        // A 30 MiB file is blocked by default on cellular, metered and constrained networks. Text
        // is blocked on cellular only when the policy turns it off, and one gibibyte already used
        // exceeds the default quota.
        val file = RouteRequest(ContentClass.AUDIO_IMAGE, 30 * MEBIBYTE)
        assertEquals(listOf(RouteReason.CELLULAR_FILES_DISABLED), block(online.copy(cellular = true), file))
        assertEquals(
            listOf(RouteReason.CELLULAR_TEXT_DISABLED),
            block(online.copy(cellular = true), text, UserTransportPolicy(allowCellularForText = false)),
        )
        assertEquals(listOf(RouteReason.METERED_LARGE_FILE_REQUIRES_WIFI), block(online.copy(metered = true), file))
        assertEquals(listOf(RouteReason.CONSTRAINED_PATH_REQUIRES_WIFI), block(online.copy(constrained = true), file))
        assertEquals(listOf(RouteReason.ONLINE_QUOTA_EXCEEDED), block(online.copy(onlineBytesUsedThisMonth = GIBIBYTE), text))
        // allowMeteredOverride lets the same file go direct on a metered network.
        assertEquals(
            TransportKind.WEBRTC_DIRECT,
            choose(online.copy(metered = true, receiverOnline = true), file.copy(allowMeteredOverride = true)).transport,
        )
    }

    @Test
    fun `offline waits while a local transport is allowed, and is unavailable otherwise`() {
        val offline = choose(NetworkSnapshot())
        // Offline with local transports allowed, the decision waits with ONLINE_UNAVAILABLE as its
        // last reason. With local networks disallowed it becomes UNAVAILABLE with no transport.
        assertEquals(RouteDisposition.WAITING_FOR_ALLOWED_NETWORK, offline.disposition)
        assertEquals(RouteReason.ONLINE_UNAVAILABLE, offline.considered.last())
        val noLocal = choose(NetworkSnapshot(), policy = UserTransportPolicy(allowLocalNetwork = false))
        assertEquals(RouteDecision(RouteDisposition.UNAVAILABLE, null, RouteReason.NO_ROUTE_AVAILABLE, noLocal.considered), noLocal)
    }
}
