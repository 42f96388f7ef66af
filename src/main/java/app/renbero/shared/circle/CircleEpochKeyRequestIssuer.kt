/*
 * Produces a signed request by signing the codec's unsigned encoding and copying every field into
 * a new request with that signature.
 */
package app.renbero.shared.circle

object CircleEpochKeyRequestIssuer {
    fun issue(unsigned: CircleEpochKeyRequest, sign: (ByteArray) -> ByteArray): CircleEpochKeyRequest {
        require(unsigned.copySignature().isEmpty())
        val signature = sign(CircleEpochKeyRequestCodec.encodeForSigning(unsigned))
        // A signer output of any other length throws, so no malformed signed request is returned.
        require(signature.size == CIRCLE_ED25519_SIGNATURE_BYTES)
        return CircleEpochKeyRequest(
            circleId = unsigned.circleId,
            epoch = unsigned.epoch,
            manifestHash = unsigned.copyManifestHash(),
            requesterRootIdentityId = unsigned.requesterRootIdentityId,
            requesterDeviceSerial = unsigned.requesterDeviceSerial,
            requestedAtMs = unsigned.requestedAtMs,
            nonce = unsigned.copyNonce(),
            signature = signature,
        )
    }
}
