/*
 * Signs an unsigned envelope by passing its encodeForSigning bytes to the caller's sign function,
 * then rebuilds the envelope with the returned signature.
 */
package app.renbero.shared.circle

object CircleEpochKeyEnvelopeIssuer {
    fun issue(
        unsignedEnvelope: CircleEpochKeyEnvelope,
        sign: (ByteArray) -> ByteArray,
    ): CircleEpochKeyEnvelope {
        // Only unsigned input is accepted.
        require(unsignedEnvelope.copySignature().isEmpty()) { "epoch-key envelope must be unsigned" }
        val signature = sign(CircleEpochKeyEnvelopeCodec.encodeForSigning(unsignedEnvelope))
        // The signer's output must be exactly the Ed25519 signature length; otherwise an
        // IllegalArgumentException is thrown and nothing is returned.
        require(signature.size == CIRCLE_ED25519_SIGNATURE_BYTES) { "invalid envelope signature" }
        return CircleEpochKeyEnvelope(
            circleId = unsignedEnvelope.circleId,
            epoch = unsignedEnvelope.epoch,
            recipientDeviceSerial = unsignedEnvelope.recipientDeviceSerial,
            manifestHash = unsignedEnvelope.copyManifestHash(),
            signerRootIdentityId = unsignedEnvelope.signerRootIdentityId,
            sealedEpochKey = unsignedEnvelope.copySealedEpochKey(),
            signature = signature,
        )
    }
}
