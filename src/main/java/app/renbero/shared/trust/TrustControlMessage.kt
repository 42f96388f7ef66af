/*
 * Holds one message of a trust exchange between a requester peer and a recipient peer: both peers'
 * ids and public keys, the capabilities in play, a validity window, a nonce, a transcript hash and
 * an optional signature. The init block throws on any wrong byte length, lifetime or per-kind
 * field combination, so every constructed instance has passed those checks. The actor helpers pick
 * the requester or recipient side by actorRole, and peerOpposite finds the other party from a
 * local id. Equality and hashing compare arrays by content.
 */
package app.renbero.shared.trust

data class TrustControlMessage(
    val kind: TrustControlKind,
    val actorRole: TrustActorRole,
    val requestId: ByteArray,
    val requesterPeerId: ByteArray,
    val requesterNoisePublicKey: ByteArray,
    val requesterSigningPublicKey: ByteArray,
    val recipientPeerId: ByteArray,
    val recipientNoisePublicKey: ByteArray,
    val recipientSigningPublicKey: ByteArray,
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val capabilities: Set<TrustCapability>,
    val proofMethod: TrustProofMethod,
    val nonce: ByteArray,
    val transcriptSha256: ByteArray,
    val signature: ByteArray = ByteArray(0)
) {
    /**
     * Each failed require throws IllegalArgumentException, so a malformed message fails at
     * construction rather than later.
     */
    init {
        require(requestId.size == REQUEST_ID_BYTES) { "invalid trust request id" }
        require(requesterPeerId.size == PEER_ID_BYTES && recipientPeerId.size == PEER_ID_BYTES) {
            "invalid trust peer id"
        }
        require(requesterNoisePublicKey.size == PUBLIC_KEY_BYTES &&
            requesterSigningPublicKey.size == PUBLIC_KEY_BYTES &&
            recipientNoisePublicKey.size == PUBLIC_KEY_BYTES &&
            recipientSigningPublicKey.size == PUBLIC_KEY_BYTES) { "invalid trust identity key" }
        // Requester and recipient must be distinct peers; equal ids are refused.
        require(!requesterPeerId.contentEquals(recipientPeerId)) { "self trust is invalid" }
        // The window must not be empty, so expiresAtMs equal to createdAtMs fails.
        require(createdAtMs >= 0 && expiresAtMs > createdAtMs) { "invalid trust lifetime" }
        // Every kind is capped at the 365-day limit; for example, createdAtMs 0 with expiresAtMs
        // 31_536_000_001 throws.
        require(expiresAtMs - createdAtMs <= MAX_GRANT_LIFETIME_MS) { "trust lifetime too long" }
        if (kind == TrustControlKind.REQUEST) {
            // Requests get the tighter one-day cap: created at 1_000 and expiring at 86_401_000
            // passes, but one millisecond later fails.
            require(expiresAtMs - createdAtMs <= MAX_REQUEST_LIFETIME_MS) { "request lifetime too long" }
        }
        require(nonce.size == NONCE_BYTES) { "invalid trust nonce" }
        require(transcriptSha256.size == TRANSCRIPT_BYTES) { "invalid trust transcript" }
        // An empty signature is accepted as the unsigned form. Any non-empty value must be exactly
        // 64 bytes.
        require(signature.isEmpty() || signature.size == SIGNATURE_BYTES) { "invalid trust signature" }
        val permissionBearing = kind in setOf(
            TrustControlKind.REQUEST,
            TrustControlKind.ACCEPT,
            TrustControlKind.GRANT
        )
        // REQUEST, ACCEPT and GRANT must name at least one capability. DECLINE and REVOKE may name
        // none, and ACK must name none.
        require(!permissionBearing || capabilities.isNotEmpty()) { "at least one capability is required" }

        // Each kind fixes which side may send it, whether a proof method is set, and whether the
        // transcript hash is present. All zero bytes means absent, and any non-zero byte means
        // present. These requires pass no message, so they fail with the default text.
        when (kind) {
            TrustControlKind.REQUEST -> {
                require(actorRole == TrustActorRole.REQUESTER && proofMethod == TrustProofMethod.NONE)
                require(transcriptSha256.all { it.toInt() == 0 })
            }
            TrustControlKind.ACCEPT -> {
                require(actorRole == TrustActorRole.RECIPIENT && proofMethod != TrustProofMethod.NONE)
                require(transcriptSha256.all { it.toInt() == 0 })
            }
            TrustControlKind.DECLINE -> {
                require(actorRole == TrustActorRole.RECIPIENT && proofMethod == TrustProofMethod.NONE)
                require(transcriptSha256.all { it.toInt() == 0 })
            }
            TrustControlKind.GRANT -> {
                require(actorRole == TrustActorRole.RECIPIENT && proofMethod != TrustProofMethod.NONE)
                require(transcriptSha256.any { it.toInt() != 0 })
            }
            // REVOKE is the only kind that accepts either actor role.
            TrustControlKind.REVOKE -> {
                require(proofMethod == TrustProofMethod.NONE)
                require(transcriptSha256.all { it.toInt() == 0 })
            }
            TrustControlKind.ACK -> {
                require(actorRole == TrustActorRole.REQUESTER && proofMethod != TrustProofMethod.NONE)
                require(capabilities.isEmpty())
                require(transcriptSha256.any { it.toInt() != 0 })
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the message's stored id through the result.
     */
    fun actorPeerId(): ByteArray = when (actorRole) {
        TrustActorRole.REQUESTER -> requesterPeerId
        TrustActorRole.RECIPIENT -> recipientPeerId
    }.copyOf()

    /**
     * Picks the sending side's signing key by actorRole and returns a copy of it.
     */
    fun actorSigningPublicKey(): ByteArray = when (actorRole) {
        TrustActorRole.REQUESTER -> requesterSigningPublicKey
        TrustActorRole.RECIPIENT -> recipientSigningPublicKey
    }.copyOf()

    /**
     * Given the local peer id, returns a copy of the other party's id, or null when the id matches
     * neither side. Because the init block forbids equal peer ids, at most one branch can match.
     */
    fun peerOpposite(localPeerId: ByteArray): ByteArray? = when {
        localPeerId.contentEquals(requesterPeerId) -> recipientPeerId.copyOf()
        localPeerId.contentEquals(recipientPeerId) -> requesterPeerId.copyOf()
        else -> null
    }

    /**
     * Compares arrays by content, so two messages with equal bytes are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is TrustControlMessage && kind == other.kind && actorRole == other.actorRole &&
            requestId.contentEquals(other.requestId) && requesterPeerId.contentEquals(other.requesterPeerId) &&
            requesterNoisePublicKey.contentEquals(other.requesterNoisePublicKey) &&
            requesterSigningPublicKey.contentEquals(other.requesterSigningPublicKey) &&
            recipientPeerId.contentEquals(other.recipientPeerId) &&
            recipientNoisePublicKey.contentEquals(other.recipientNoisePublicKey) &&
            recipientSigningPublicKey.contentEquals(other.recipientSigningPublicKey) &&
            createdAtMs == other.createdAtMs && expiresAtMs == other.expiresAtMs &&
            capabilities == other.capabilities && proofMethod == other.proofMethod &&
            nonce.contentEquals(other.nonce) && transcriptSha256.contentEquals(other.transcriptSha256) &&
            signature.contentEquals(other.signature)

    /**
     * Combines the same fields that equals compares and hashes arrays by content, so equal
     * messages hash equal and work as set or map keys.
     */
    override fun hashCode(): Int {
        var result = kind.hashCode()
        result = 31 * result + actorRole.hashCode()
        result = 31 * result + requestId.contentHashCode()
        result = 31 * result + requesterPeerId.contentHashCode()
        result = 31 * result + requesterNoisePublicKey.contentHashCode()
        result = 31 * result + requesterSigningPublicKey.contentHashCode()
        result = 31 * result + recipientPeerId.contentHashCode()
        result = 31 * result + recipientNoisePublicKey.contentHashCode()
        result = 31 * result + recipientSigningPublicKey.contentHashCode()
        result = 31 * result + createdAtMs.hashCode()
        result = 31 * result + expiresAtMs.hashCode()
        result = 31 * result + capabilities.hashCode()
        result = 31 * result + proofMethod.hashCode()
        result = 31 * result + nonce.contentHashCode()
        result = 31 * result + transcriptSha256.contentHashCode()
        result = 31 * result + signature.contentHashCode()
        return result
    }

    companion object {
        /**
         * Fixed byte lengths that the init block enforces for each array field.
         */
        const val REQUEST_ID_BYTES = 16
        const val PEER_ID_BYTES = 8
        const val PUBLIC_KEY_BYTES = 32
        const val NONCE_BYTES = 16
        const val TRANSCRIPT_BYTES = 32
        const val SIGNATURE_BYTES = 64
        /**
         * One day in milliseconds, the longest lifetime a REQUEST may have.
         */
        const val MAX_REQUEST_LIFETIME_MS = 24L * 60L * 60L * 1000L
        const val MAX_PROOF_LIFETIME_MS = 5L * 60L * 1000L
        /**
         * 365 days in milliseconds, the longest lifetime any message may have.
         */
        const val MAX_GRANT_LIFETIME_MS = 365L * 24L * 60L * 60L * 1000L
    }
}
