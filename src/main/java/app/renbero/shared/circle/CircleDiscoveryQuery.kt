/*
 * Holds a discovery query's nonce and validity window, capped by a shared constant, and checks
 * clock readings against that window widened by a skew.
 */
package app.renbero.shared.circle

class CircleDiscoveryQuery(
    scanNonce: ByteArray,
    val issuedAtMs: Long,
    val expiresAtMs: Long
) {
    private val nonceBytes = scanNonce.copyOf()

    init {
        require(nonceBytes.size == CIRCLE_DISCOVERY_NONCE_BYTES)
        require(issuedAtMs >= 0 && expiresAtMs >= issuedAtMs)
        require(expiresAtMs - issuedAtMs <= CIRCLE_DISCOVERY_QUERY_VALIDITY_MS)
    }

    fun copyScanNonce(): ByteArray = nonceBytes.copyOf()

    /**
     * Widens both ends by the skew, clamped to 0..Long.MAX_VALUE; for example issued 100, expires
     * 200, skew 50 accepts 50..250.
     */
    fun isAcceptableAt(nowMs: Long, clockSkewMs: Long): Boolean {
        if (nowMs < 0 || clockSkewMs < 0) return false
        val earliest = if (issuedAtMs < clockSkewMs) 0L else issuedAtMs - clockSkewMs
        val latest = if (expiresAtMs > Long.MAX_VALUE - clockSkewMs) {
            Long.MAX_VALUE
        } else {
            expiresAtMs + clockSkewMs
        }
        return nowMs in earliest..latest
    }
}
