package app.renbero.shared.trust

/**
 * Out-of-band credential. It contains only the root's public signing key and a delegated
 * certificate.
 */
data class DelegatedDeviceCredentialHandoff(
  val certificate: DelegatedDeviceCertificate,
  val rootSigningPublicKey: ByteArray,
) {
  /**
   * Only the root key length is checked here; the certificate is validated where it is built.
   */
  init { require(rootSigningPublicKey.size == DEVICE_PUBLIC_KEY_BYTES) { "invalid root signing key" } }
}
