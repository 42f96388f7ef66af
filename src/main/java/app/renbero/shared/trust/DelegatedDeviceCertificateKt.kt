@file:JvmName("DelegatedDeviceCertificateKt")

package app.renbero.shared.trust

const val DEVICE_SERIAL_BYTES = 16
const val ROOT_ID_BYTES = 32
const val DEVICE_PUBLIC_KEY_BYTES = 32
const val DEVICE_CERT_SIGNATURE_BYTES = 64

/**
 * Six-digit confirmation code derived from the first three bytes of the pairing transcript hash.
 * The numeric string is for display/comparison only.
 */
fun pairingSas(transcriptSha256: ByteArray): String {
  require(transcriptSha256.size == 32) { "pairing transcript hash must be SHA-256" }
  val value = ((transcriptSha256[0].toInt() and 0xff) shl 16) or
    ((transcriptSha256[1].toInt() and 0xff) shl 8) or (transcriptSha256[2].toInt() and 0xff)
  // The 24-bit value (0..16777215) is reduced mod 1000000, e.g. bytes 01 00 00 give 65536 and
  // display as "065536".
  return (value % 1_000_000).toString().padStart(6, '0')
}
