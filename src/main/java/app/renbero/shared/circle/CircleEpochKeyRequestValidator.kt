/*
 * Decides whether a request may receive the epoch key. Cheap identity checks run before hashing,
 * the signature check runs last, and the first failure is returned.
 */
package app.renbero.shared.circle

/** Exact local-manifest authority check, bounded freshness, then device signature. */
class CircleEpochKeyRequestValidator(
    private val hash: (ByteArray) -> ByteArray,
    private val verifySignature: (publicKey: ByteArray, message: ByteArray, signature: ByteArray) -> Boolean,
) {
    fun validate(
        manifest: CircleManifest,
        request: CircleEpochKeyRequest,
        nowMs: Long,
    ): CircleEpochKeyRequestResult {
        if (request.circleId != manifest.circleId) return CircleEpochKeyRequestResult.WRONG_CIRCLE
        if (request.epoch != manifest.epoch) return CircleEpochKeyRequestResult.WRONG_EPOCH
        // The request must carry the hash of this exact manifest's encoding, so a request made
        // against any other manifest fails.
        val exactHash = hash(CircleManifestCodec.encode(manifest))
        if (!request.copyManifestHash().contentEquals(exactHash)) {
            return CircleEpochKeyRequestResult.BAD_MANIFEST_HASH
        }
        val member = manifest.member(request.requesterRootIdentityId)
            ?: return CircleEpochKeyRequestResult.UNKNOWN_MEMBER
        val device = member.devices.firstOrNull { it.serial == request.requesterDeviceSerial }
            ?: return CircleEpochKeyRequestResult.UNKNOWN_DEVICE
        // Example: at nowMs 1_000_000, a request dated 1_300_000 passes this check, but one dated
        // 1_300_001 does not.
        val notInFuture = request.requestedAtMs <= nowMs + CIRCLE_EPOCH_KEY_REQUEST_MAX_FUTURE_SKEW_MS
        val notStale = nowMs - request.requestedAtMs <=
            CIRCLE_EPOCH_KEY_REQUEST_MAX_AGE_MS
        // Requests dated before the manifest's own issue time also count as expired.
        if (request.requestedAtMs < manifest.issuedAtMs || !notInFuture || !notStale) {
            return CircleEpochKeyRequestResult.EXPIRED
        }
        // The signature is verified with the listed device's key over the unsigned encoding, which
        // matches what the issuer signed.
        val validSignature = verifySignature(
            device.copySigningPublicKey(),
            CircleEpochKeyRequestCodec.encodeForSigning(request),
            request.copySignature(),
        )
        return if (validSignature) CircleEpochKeyRequestResult.ALLOWED
        else CircleEpochKeyRequestResult.BAD_SIGNATURE
    }
}
