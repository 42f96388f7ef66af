/*
 * Wraps a handoff as the fixed prefix followed by lowercase hex of the root signing key and the
 * signed certificate bytes, and parses that text back. Decoding returns null for a wrong prefix,
 * length, character or certificate.
 */
package app.renbero.shared.trust

/** Lowercase-hex transport envelope: `renbero:device-cert:v1:<root-key><certificate>`. */
object DelegatedDeviceCredentialHandoffCodec {
  private const val PREFIX = "renbero:device-cert:v1:"
  private const val CERTIFICATE_BYTES = 3 + DEVICE_SERIAL_BYTES + ROOT_ID_BYTES + DEVICE_PUBLIC_KEY_BYTES +
    DEVICE_PUBLIC_KEY_BYTES + 16 + 4 + DEVICE_CERT_SIGNATURE_BYTES
  private const val ENVELOPE_BYTES = DEVICE_PUBLIC_KEY_BYTES + CERTIFICATE_BYTES

  fun encode(value: DelegatedDeviceCredentialHandoff): String =
    PREFIX + (value.rootSigningPublicKey + DelegatedDeviceCertificateCodec.encode(value.certificate)).toHex()

  fun decode(text: String): DelegatedDeviceCredentialHandoff? {
    if (!text.startsWith(PREFIX)) return null
    val hex = text.removePrefix(PREFIX)
    // Each byte takes two hex digits, and uppercase digits are rejected, so only the lowercase
    // form that encode writes will pass.
    if (hex.length != ENVELOPE_BYTES * 2 || hex.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
    return try {
      val raw = ByteArray(ENVELOPE_BYTES) { index ->
        hex.substring(index * 2, index * 2 + 2).toInt(16).toByte()
      }
      // The root key fills the first DEVICE_PUBLIC_KEY_BYTES bytes, and the rest must be exactly
      // one signed certificate.
      val root = raw.copyOfRange(0, DEVICE_PUBLIC_KEY_BYTES)
      val certificate = DelegatedDeviceCertificateCodec.decode(raw.copyOfRange(DEVICE_PUBLIC_KEY_BYTES, raw.size))
        ?: return null
      DelegatedDeviceCredentialHandoff(certificate, root)
    } catch (_: IllegalArgumentException) {
      null
    }
  }

  private fun ByteArray.toHex(): String = joinToString("") {
    val value = it.toInt() and 0xff
    "${"0123456789abcdef"[value ushr 4]}${"0123456789abcdef"[value and 0x0f]}"
  }
}
