/*
 * Picks one transport for a request by trying tiers in a fixed order: local LAN, peer-to-peer
 * Wi-Fi, then BLE or courier for text-like content, then online paths (direct WebRTC, TURN relay,
 * encrypted mailbox), then BLE or courier for file-like content. Each option that is skipped
 * appends a RouteReason to one shared considered list, so the result shows the path taken. The
 * first usable tier returns an ACTIVE decision. Otherwise the result is either waiting for an
 * allowed network or unavailable.
 */
package app.renbero.shared.routing

class RoutePlanner {
    fun choose(
        policy: UserTransportPolicy,
        network: NetworkSnapshot,
        request: RouteRequest,
    ): RouteDecision {
        // Reasons are kept in evaluation order, and active() appends the selected reason last.
        val considered = mutableListOf<RouteReason>()

        if (!policy.allowLocalNetwork) {
            considered += RouteReason.LOCAL_NETWORK_DISABLED
        } else if (network.localPeerReachable) {
            return active(TransportKind.LOCAL_LAN, RouteReason.SELECTED_LOCAL_LAN, considered)
        } else {
            considered += RouteReason.LOCAL_PEER_UNREACHABLE
        }

        if (!policy.allowPeerToPeerWifi) {
            considered += RouteReason.P2P_WIFI_DISABLED
        } else if (!network.peerToPeerWifiSupported) {
            considered += RouteReason.P2P_WIFI_UNSUPPORTED
        } else if (network.peerToPeerWifiReachable) {
            return active(TransportKind.P2P_WIFI, RouteReason.SELECTED_P2P_WIFI, considered)
        } else {
            // Unreachable P2P Wi-Fi records the same reason as an unreachable local peer, so that
            // reason can appear twice.
            considered += RouteReason.LOCAL_PEER_UNREACHABLE
        }

        // Text-like content tries BLE or courier before online paths. If neither is reachable, it
        // falls through to the online tier.
        if (request.isTextLike) {
            chooseBleOrCourier(network, considered)?.let { return it }
        }

        // A policy block rules out every online transport, and it is kept so the final waiting
        // check can use it.
        val onlinePolicyBlock = onlinePolicyBlock(policy, network, request)
        if (onlinePolicyBlock != null) {
            considered += onlinePolicyBlock
        } else if (!network.onlineAvailable) {
            considered += RouteReason.ONLINE_UNAVAILABLE
        } else if (network.receiverOnline) {
            return active(TransportKind.WEBRTC_DIRECT, RouteReason.SELECTED_WEBRTC_DIRECT, considered)
        } else {
            considered += RouteReason.RECEIVER_OFFLINE
            // With the receiver offline, the relay is tried before the mailbox, and the mailbox
            // also needs the request to allow delayed delivery.
            if (policy.allowRelay && network.relayAvailable) {
                return active(TransportKind.TURN_RELAY, RouteReason.SELECTED_TURN_RELAY, considered)
            }
            if (!policy.allowRelay) considered += RouteReason.RELAY_DISABLED
            if (request.asynchronousDeliveryAllowed && policy.allowMailbox && network.mailboxAvailable) {
                return active(TransportKind.ENCRYPTED_MAILBOX, RouteReason.SELECTED_ENCRYPTED_MAILBOX, considered)
            }
            if (!policy.allowMailbox) considered += RouteReason.MAILBOX_DISABLED
        }

        if (request.isFileLike) {
            // BLE takes files within the warning size, or any size when large files over BLE are
            // allowed. For example, with a 5 MiB warning limit, a 20 MiB file needs
            // allowLargeFilesOverBle and also records BLE_LARGE_FILE_SLOW.
            if (
                network.bleReachable &&
                (request.byteCount <= policy.slowBleWarningBytes || policy.allowLargeFilesOverBle)
            ) {
                if (request.byteCount > policy.slowBleWarningBytes) {
                    considered += RouteReason.BLE_LARGE_FILE_SLOW
                }
                return active(TransportKind.BLE, RouteReason.SELECTED_BLE, considered)
            }
            // BLE being reachable here means the file was refused for its size.
            considered += if (network.bleReachable) RouteReason.BLE_FILE_TOO_LARGE else RouteReason.BLE_UNREACHABLE

            // Files need allowFileCourier. Sizes above the BLE warning limit add a note that
            // delivery may take several encounters.
            if (network.courierReachable && policy.allowFileCourier) {
                if (request.byteCount > policy.slowBleWarningBytes) {
                    considered += RouteReason.COURIER_LARGE_FILE_MULTIPLE_ENCOUNTERS
                }
                return active(TransportKind.COURIER, RouteReason.SELECTED_COURIER, considered)
            }
            if (!network.courierReachable) considered += RouteReason.COURIER_UNREACHABLE
        }

        // The result is waiting when a policy block stopped the online tier, or when online is
        // down while a local option is allowed. Otherwise no route is available.
        val waiting = onlinePolicyBlock != null || (!network.onlineAvailable && (policy.allowLocalNetwork || policy.allowPeerToPeerWifi))
        return RouteDecision(
            disposition = if (waiting) RouteDisposition.WAITING_FOR_ALLOWED_NETWORK else RouteDisposition.UNAVAILABLE,
            transport = null,
            reason = if (waiting) RouteReason.WAITING_FOR_POLICY_CHANGE_OR_NETWORK else RouteReason.NO_ROUTE_AVAILABLE,
            considered = considered,
        )
    }

    /**
     * Returns the first reason that blocks online delivery, checking in order cellular
     * permissions, the Wi-Fi-only size limits for files, and the monthly quota. Null means online
     * paths are permitted.
     */
    private fun onlinePolicyBlock(
        policy: UserTransportPolicy,
        network: NetworkSnapshot,
        request: RouteRequest,
    ): RouteReason? {
        if (network.cellular) {
            if (request.isFileLike && !policy.allowCellularForFiles) return RouteReason.CELLULAR_FILES_DISABLED
            if (request.isTextLike && !policy.allowCellularForText) return RouteReason.CELLULAR_TEXT_DISABLED
        }
        // The override skips only these size checks; the cellular and quota checks still apply.
        if (!request.allowMeteredOverride && request.isFileLike) {
            if (network.constrained && request.byteCount > policy.largeFileWifiOnlyBytes) {
                return RouteReason.CONSTRAINED_PATH_REQUIRES_WIFI
            }
            if (network.metered && request.byteCount > policy.largeFileWifiOnlyBytes) {
                return RouteReason.METERED_LARGE_FILE_REQUIRES_WIFI
            }
        }
        // The remaining quota floors at zero, so usage past the limit blocks any nonzero request.
        // For example, a 10 GiB limit with 9.5 GiB used leaves 512 MiB, so a 600 MiB file is
        // blocked.
        val remaining = (policy.monthlyOnlineLimitBytes - network.onlineBytesUsedThisMonth).coerceAtLeast(0)
        if (request.byteCount > remaining) return RouteReason.ONLINE_QUOTA_EXCEEDED
        return null
    }

    /**
     * Records each unreachable option; returning null lets the caller go on to the online tier.
     */
    private fun chooseBleOrCourier(
        network: NetworkSnapshot,
        considered: MutableList<RouteReason>,
    ): RouteDecision? {
        if (network.bleReachable) return active(TransportKind.BLE, RouteReason.SELECTED_BLE, considered)
        considered += RouteReason.BLE_UNREACHABLE
        if (network.courierReachable) return active(TransportKind.COURIER, RouteReason.SELECTED_COURIER, considered)
        considered += RouteReason.COURIER_UNREACHABLE
        return null
    }

    /**
     * Builds the ACTIVE decision with a new list made of the considered reasons plus the selected
     * one.
     */
    private fun active(
        transport: TransportKind,
        reason: RouteReason,
        considered: List<RouteReason>,
    ): RouteDecision = RouteDecision(
        disposition = RouteDisposition.ACTIVE,
        transport = transport,
        reason = reason,
        considered = considered + reason,
    )
}
