/*
 * Signs an unsigned manifest. It encodes the manifest without a signature and hands those bytes to
 * the caller's sign function. It then returns a copy of the manifest whose signature is the
 * result.
 */
package app.renbero.shared.circle

object CircleManifestIssuer {
    fun issue(
        unsignedManifest: CircleManifest,
        sign: (ByteArray) -> ByteArray
    ): CircleManifest {
        // An empty signature marks the manifest as unsigned; a manifest that already has a
        // signature is rejected rather than re-signed.
        require(unsignedManifest.copySignature().isEmpty()) { "manifest must be unsigned" }
        val signature = sign(CircleManifestCodec.encodeForSigning(unsignedManifest))
        // The size is checked here so that a wrong-length result from sign fails now instead of
        // later in CircleManifestCodec.encode.
        require(signature.size == CIRCLE_ED25519_SIGNATURE_BYTES) { "invalid manifest signature" }
        return CircleManifest(
            circleId = unsignedManifest.circleId,
            epoch = unsignedManifest.epoch,
            previousManifestHash = unsignedManifest.copyPreviousManifestHash(),
            issuedAtMs = unsignedManifest.issuedAtMs,
            signerRootIdentityId = unsignedManifest.signerRootIdentityId,
            members = unsignedManifest.members,
            signature = signature
        )
    }
}
