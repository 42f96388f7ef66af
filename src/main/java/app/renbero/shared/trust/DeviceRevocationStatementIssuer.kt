/*
 * Signs an unsigned revocation by passing its signing encoding to the caller's sign function,
 * checks the returned signature's length, and returns a copy holding a private copy of it.
 */
package app.renbero.shared.trust

object DeviceRevocationStatementIssuer {
    fun issue(
        unsignedStatement: DeviceRevocationStatement,
        sign: (ByteArray) -> ByteArray,
    ): DeviceRevocationStatement {
        require(unsignedStatement.signature.isEmpty()) { "revocation must be unsigned" }
        val signature = sign(DeviceRevocationStatementCodec.encodeForSigning(unsignedStatement))
        require(signature.size == DEVICE_CERT_SIGNATURE_BYTES) { "invalid issuer signature" }
        return unsignedStatement.copy(signature = signature.copyOf())
    }
}
