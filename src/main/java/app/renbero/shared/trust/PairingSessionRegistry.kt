/*
 * Confirms scanned pairings and remembers each confirmed challenge until its expiry, so the same
 * QR payload cannot be confirmed twice while it is still valid. Each confirm call first drops
 * expired entries, then checks for replay, the time window, the six-digit SAS and capacity, in
 * that order. It records the challenge only after the caller's commit step succeeds.
 */
package app.renbero.shared.trust

public class PairingSessionRegistry(
    private val maxConsumedChallenges: Int = 512,
) {
    public companion object {
        public const val CLOCK_SKEW_MS: Long = 2 * 60_000L
    }

    private val consumed = LinkedHashMap<ByteKey, Long>()

    init {
        require(maxConsumedChallenges > 0)
    }

    public fun confirm(
        payload: PairingQrPayload,
        transcriptSha256: ByteArray,
        enteredSas: String,
        nowMs: Long,
    ): PairingConfirmation = confirm(payload, transcriptSha256, enteredSas, nowMs) { true }

    public fun confirm(
        payload: PairingQrPayload,
        transcriptSha256: ByteArray,
        enteredSas: String,
        nowMs: Long,
        commit: () -> Boolean,
    ): PairingConfirmation {
        require(nowMs >= 0)
        require(transcriptSha256.size == 32)
        prune(nowMs)
        val key = ByteKey(payload.challenge)
        if (key in consumed) return PairingConfirmation.REPLAYED
        // Accepts a payload created up to two minutes ahead of the local clock: a creation time of
        // 300000 is accepted from now 180000 on.
        if (nowMs + CLOCK_SKEW_MS < payload.createdAtMs) return PairingConfirmation.NOT_YET_VALID
        if (nowMs >= payload.expiresAtMs) return PairingConfirmation.EXPIRED
        if (!Regex("[0-9]{6}").matches(enteredSas) ||
            enteredSas != pairingSas(transcriptSha256)
        ) {
            return PairingConfirmation.SAS_MISMATCH
        }
        if (consumed.size >= maxConsumedChallenges) {
            return PairingConfirmation.CAPACITY_EXCEEDED
        }
        // The challenge is recorded only when commit returns true, so a rejected commit leaves it
        // free for another attempt.
        if (!commit()) return PairingConfirmation.COMMIT_REJECTED
        consumed[key] = payload.expiresAtMs
        return PairingConfirmation.CONFIRMED
    }

    private fun prune(nowMs: Long) {
        consumed.filterValues { it <= nowMs }.keys.forEach(consumed::remove)
    }

    private class ByteKey(value: ByteArray) {
        private val bytes = value.copyOf()

        override fun equals(other: Any?): Boolean =
            other is ByteKey && bytes.contentEquals(other.bytes)

        override fun hashCode(): Int = bytes.contentHashCode()
    }
}
