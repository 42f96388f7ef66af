/*
 * Builds the byte strings that trust proofs cover. capabilityInput gives a labelled one-byte
 * capability mask. input first checks that a request and its acceptance describe the same
 * exchange, then joins their signing inputs behind a label.
 */
package app.renbero.shared.trust

internal object TrustTranscript {
    private val DOMAIN = "RenbeRo trust proof transcript v1\u0000".encodeToByteArray()
    private val CAPABILITY_DOMAIN = "RenbeRo trust capabilities v1\u0000".encodeToByteArray()

    fun capabilityInput(capabilities: Set<TrustCapability>): ByteArray {
        require(capabilities.isNotEmpty()) { "at least one capability is required" }
        // For example, capabilities on bits 0 and 2 give 0b101; toByte cuts off any bit above 7.
        return CAPABILITY_DOMAIN + byteArrayOf(
            capabilities.fold(0) { bits, capability -> bits or (1 shl capability.bit) }.toByte(),
        )
    }

    fun input(request: TrustControlMessage, acceptance: TrustControlMessage): ByteArray {
        // The argument order matters, with the request first, and any failed check throws
        // IllegalArgumentException instead of returning null.
        require(request.kind == TrustControlKind.REQUEST && acceptance.kind == TrustControlKind.ACCEPT)
        require(request.requestId.contentEquals(acceptance.requestId))
        require(request.requesterPeerId.contentEquals(acceptance.requesterPeerId))
        require(request.requesterNoisePublicKey.contentEquals(acceptance.requesterNoisePublicKey))
        require(request.requesterSigningPublicKey.contentEquals(acceptance.requesterSigningPublicKey))
        require(request.recipientPeerId.contentEquals(acceptance.recipientPeerId))
        require(request.recipientNoisePublicKey.contentEquals(acceptance.recipientNoisePublicKey))
        require(request.recipientSigningPublicKey.contentEquals(acceptance.recipientSigningPublicKey))
        // The acceptance may narrow the requested capabilities but not widen them; an empty
        // acceptance set also passes this check.
        require(acceptance.capabilities.all(request.capabilities::contains))
        // The acceptance window must lie inside the request window; for example, a request valid
        // from 1000 to 61000 allows an acceptance from 2000 to 50000 but not one from 500 to
        // 50000.
        require(acceptance.createdAtMs >= request.createdAtMs && acceptance.expiresAtMs <= request.expiresAtMs)
        // Acceptance may be valid for at most five minutes.
        require(acceptance.expiresAtMs - acceptance.createdAtMs <= TrustControlMessage.MAX_PROOF_LIFETIME_MS)
        // Each signingInput already carries its own domain label and leaves out the signature, so
        // the transcript covers the fields of both messages but neither signature.
        return DOMAIN + TrustControlCodec.signingInput(request) + TrustControlCodec.signingInput(acceptance)
    }
}
