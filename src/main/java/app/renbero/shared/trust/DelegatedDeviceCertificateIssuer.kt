/*
 * Passes the codec's unsigned encoding of a certificate that has no signature yet to the supplied
 * callback, checks the returned length, and returns a copy carrying that signature.
 */
package app.renbero.shared.trust

object DelegatedDeviceCertificateIssuer {
  fun issue(
    unsignedCertificate: DelegatedDeviceCertificate,
    sign: (ByteArray) -> ByteArray,
  ): DelegatedDeviceCertificate {
    require(unsignedCertificate.signature.isEmpty()) { "certificate must be unsigned" }
    val payload = DelegatedDeviceCertificateCodec.encodeForSigning(unsignedCertificate)
    val signature = sign(payload)
    require(signature.size == DEVICE_CERT_SIGNATURE_BYTES) { "invalid issuer signature" }
    return unsignedCertificate.copy(signature = signature.copyOf())
  }
}
