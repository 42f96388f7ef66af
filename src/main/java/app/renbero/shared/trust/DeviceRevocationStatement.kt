package app.renbero.shared.trust

/** Statement that a root revoked one device serial; the signature is empty or full-length. */
data class DeviceRevocationStatement(
  val rootIdentityId: ByteArray,
  val rootSigningPublicKey: ByteArray,
  val deviceSerial: DeviceSerial,
  val revokedAtMs: Long,
  val signature: ByteArray,
) {
  /**
   * An empty signature marks an unsigned statement; otherwise it must be exactly 64 bytes. The
   * revocation time must not be negative.
   */
  init {
    require(rootIdentityId.size == ROOT_ID_BYTES) { "invalid root identity id" }
    require(rootSigningPublicKey.size == DEVICE_PUBLIC_KEY_BYTES) { "invalid root signing key" }
    require(revokedAtMs >= 0L) { "invalid revocation time" }
    require(signature.isEmpty() || signature.size == DEVICE_CERT_SIGNATURE_BYTES) { "invalid signature" }
  }
}
