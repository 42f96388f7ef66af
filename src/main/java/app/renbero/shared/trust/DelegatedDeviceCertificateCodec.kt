/*
 * Converts a delegated device certificate to a fixed-length big-endian byte layout and back. The
 * layout is three header bytes, then the serial, root id and both device keys, then two 8-byte
 * times, a 4-byte permission mask and, in the signed form only, the signature. The unsigned form
 * is an exact prefix of the signed form, so a verifier can rebuild the signed bytes from a decoded
 * certificate.
 */
package app.renbero.shared.trust

/** Fixed-width, big-endian binary codec. */
object DelegatedDeviceCertificateCodec {
  private const val MAGIC_1 = 'C'.code
  private const val MAGIC_2 = 'D'.code
  private const val VERSION = 1
  /**
   * The 3 covers the magic and version bytes, the 16 covers the two 8-byte timestamps, and the 4
   * covers the permission mask.
   */
  private const val UNSIGNED_BYTES =
    3 + DEVICE_SERIAL_BYTES + ROOT_ID_BYTES + DEVICE_PUBLIC_KEY_BYTES + DEVICE_PUBLIC_KEY_BYTES + 16 + 4
  private const val SIGNED_BYTES = UNSIGNED_BYTES + DEVICE_CERT_SIGNATURE_BYTES

  fun encodeForSigning(certificate: DelegatedDeviceCertificate): ByteArray =
    encode(certificate, includeSignature = false)

  fun encode(certificate: DelegatedDeviceCertificate): ByteArray {
    require(certificate.signature.size == DEVICE_CERT_SIGNATURE_BYTES) { "signed certificate required" }
    return encode(certificate, includeSignature = true)
  }

  fun decode(raw: ByteArray): DelegatedDeviceCertificate? {
    if (raw.size != SIGNED_BYTES) return null
    return try {
      val r = Reader(raw)
      if (r.u8() != MAGIC_1 || r.u8() != MAGIC_2 || r.u8() != VERSION) return null
      val serial = DeviceSerial(r.bytes(DEVICE_SERIAL_BYTES))
      val root = r.bytes(ROOT_ID_BYTES)
      val signing = r.bytes(DEVICE_PUBLIC_KEY_BYTES)
      val noise = r.bytes(DEVICE_PUBLIC_KEY_BYTES)
      val issued = r.i64()
      val expires = r.i64()
      val permissionBits = r.i32()
      val validMask = DevicePermission.entries.fold(0) { value, permission -> value or (1 shl permission.bit) }
      // Only bits 0 through 6 are defined, so validMask is 0x7F. A mask of 0 is refused, and so is
      // 0x80; 0x05 decodes to READ_MESSAGES and RECEIVE_FILES.
      if (permissionBits == 0 || (permissionBits and validMask.inv()) != 0) return null
      DelegatedDeviceCertificate(
        serial = serial,
        rootIdentityId = root,
        deviceSigningPublicKey = signing,
        deviceNoisePublicKey = noise,
        issuedAtMs = issued,
        expiresAtMs = expires,
        permissions = DevicePermission.entries.filterTo(mutableSetOf()) { (permissionBits and (1 shl it.bit)) != 0 },
        signature = r.bytes(DEVICE_CERT_SIGNATURE_BYTES),
      )
    } catch (_: IllegalArgumentException) {
      // An IllegalArgumentException raised while building the serial or certificate from the read
      // fields becomes null instead of propagating.
      null
    }
  }

  private fun encode(certificate: DelegatedDeviceCertificate, includeSignature: Boolean): ByteArray {
    val w = Writer(if (includeSignature) SIGNED_BYTES else UNSIGNED_BYTES)
    w.u8(MAGIC_1)
    w.u8(MAGIC_2)
    w.u8(VERSION)
    w.bytes(certificate.serial.copyBytes())
    w.bytes(certificate.rootIdentityId)
    w.bytes(certificate.deviceSigningPublicKey)
    w.bytes(certificate.deviceNoisePublicKey)
    w.i64(certificate.issuedAtMs)
    w.i64(certificate.expiresAtMs)
    w.i32(certificate.permissions.fold(0) { value, permission -> value or (1 shl permission.bit) })
    if (includeSignature) w.bytes(certificate.signature)
    return w.result()
  }

  private class Writer(size: Int) {
    private val data = ByteArray(size)
    private var offset = 0
    fun u8(value: Int) { data[offset++] = value.toByte() }
    fun i32(value: Int) = repeat(4) { u8(value ushr (24 - it * 8)) }
    fun i64(value: Long) = repeat(8) { u8((value ushr (56 - it * 8)).toInt()) }
    fun bytes(value: ByteArray) { value.copyInto(data, offset); offset += value.size }
    /**
     * Fails when the written fields fall short of the expected layout, so a short field cannot
     * leave trailing zero bytes.
     */
    fun result(): ByteArray { require(offset == data.size); return data }
  }

  private class Reader(private val data: ByteArray) {
    private var offset = 0
    /**
     * Masking with 0xff maps the signed byte to 0..255, so 0xFF reads as 255 rather than -1 before
     * it is shifted.
     */
    fun u8(): Int = data[offset++].toInt() and 0xff
    fun i32(): Int = (u8() shl 24) or (u8() shl 16) or (u8() shl 8) or u8()
    fun i64(): Long = (0 until 8).fold(0L) { value, _ -> (value shl 8) or u8().toLong() }
    fun bytes(count: Int): ByteArray = data.copyOfRange(offset, offset + count).also { offset += count }
  }
}
