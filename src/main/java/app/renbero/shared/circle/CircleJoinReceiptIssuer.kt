/*
 * Signs an unsigned receipt by encoding it without its signature, passing those bytes to the
 * caller's sign function, and returning a new receipt with the same fields plus the returned
 * signature.
 */
package app.renbero.shared.circle

object CircleJoinReceiptIssuer {
    fun issue(
        unsignedReceipt: CircleJoinReceipt,
        sign: (ByteArray) -> ByteArray,
    ): CircleJoinReceipt {
        // A receipt that already carries a signature is refused, so a receipt is never signed
        // twice.
        require(unsignedReceipt.copySignature().isEmpty())
        val signature = sign(CircleJoinReceiptCodec.encodeForSigning(unsignedReceipt))
        // sign must return exactly CIRCLE_ED25519_SIGNATURE_BYTES bytes; any other length throws.
        require(signature.size == CIRCLE_ED25519_SIGNATURE_BYTES)
        return CircleJoinReceipt(
            circleId = unsignedReceipt.circleId,
            inviteHash = unsignedReceipt.copyInviteHash(),
            joinHash = unsignedReceipt.copyJoinHash(),
            nextManifestHash = unsignedReceipt.copyNextManifestHash(),
            acceptedRootIdentityId = unsignedReceipt.acceptedRootIdentityId,
            acceptedDeviceSerial = unsignedReceipt.acceptedDeviceSerial,
            acceptedRole = unsignedReceipt.acceptedRole,
            acceptedAtMs = unsignedReceipt.acceptedAtMs,
            authorizerRootIdentityId = unsignedReceipt.authorizerRootIdentityId,
            authorizerDeviceSerial = unsignedReceipt.authorizerDeviceSerial,
            signature = signature,
        )
    }
}
