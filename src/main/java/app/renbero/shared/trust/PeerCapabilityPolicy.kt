/*
 * Combines seven independent trust checks into one verdict by short-circuit AND, so a single
 * failing flag, such as an unhealthy store or a mismatched key, rejects the peer.
 */
package app.renbero.shared.trust

/** Default-deny gate: allows only when every check passes. */
public object PeerCapabilityPolicy {
    public fun allows(
        storeHealthy: Boolean,
        blocked: Boolean,
        authenticatedAnnounce: Boolean,
        grantActive: Boolean,
        capabilityGranted: Boolean,
        noiseKeyMatches: Boolean,
        signingKeyMatches: Boolean,
    ): Boolean =
        storeHealthy &&
            !blocked &&
            authenticatedAnnounce &&
            grantActive &&
            capabilityGranted &&
            noiseKeyMatches &&
            signingKeyMatches
}
