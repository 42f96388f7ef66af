/*
 * Converts device revocation statements to and from a fixed-length binary form: two magic bytes
 * and a version, then root identity, root signing key, device serial, a big-endian revocation time
 * and, in the signed form only, the signature. encodeForSigning gives the bytes a signer covers,
 * encode adds the signature, and decode accepts only the exact signed length. Writer and Reader
 * each walk one buffer with a running offset, so fields must be written and read in the same
 * order.
 */
package app.renbero.shared.trust

object DeviceRevocationStatementCodec {
    private const val MAGIC_1 = 'C'.code
    private const val MAGIC_2 = 'R'.code
    private const val VERSION = 1
    /**
     * Three header bytes plus the fixed field sizes and an eight-byte timestamp; the signed form
     * appends the signature.
     */
    private const val UNSIGNED_BYTES = 2 + 1 + ROOT_ID_BYTES + DEVICE_PUBLIC_KEY_BYTES + DEVICE_SERIAL_BYTES + 8
    private const val SIGNED_BYTES = UNSIGNED_BYTES + DEVICE_CERT_SIGNATURE_BYTES

    /**
     * Leaves the signature out, so these bytes stay the same whatever signature the statement
     * carries.
     */
    fun encodeForSigning(statement: DeviceRevocationStatement): ByteArray =
        encode(statement, includeSignature = false)

    fun encode(statement: DeviceRevocationStatement): ByteArray {
        require(statement.signature.size == DEVICE_CERT_SIGNATURE_BYTES) { "signed revocation required" }
        return encode(statement, includeSignature = true)
    }

    fun decode(raw: ByteArray): DeviceRevocationStatement? {
        // An exact length keeps every later read in bounds and accepts no trailing bytes.
        if (raw.size != SIGNED_BYTES) return null
        return try {
            val reader = Reader(raw)
            if (reader.u8() != MAGIC_1 || reader.u8() != MAGIC_2 || reader.u8() != VERSION) return null
            DeviceRevocationStatement(
                rootIdentityId = reader.bytes(ROOT_ID_BYTES),
                rootSigningPublicKey = reader.bytes(DEVICE_PUBLIC_KEY_BYTES),
                deviceSerial = DeviceSerial(reader.bytes(DEVICE_SERIAL_BYTES)),
                revokedAtMs = reader.i64(),
                signature = reader.bytes(DEVICE_CERT_SIGNATURE_BYTES),
            )
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private fun encode(statement: DeviceRevocationStatement, includeSignature: Boolean): ByteArray {
        // result() fails unless every byte of the buffer was filled, so a field array of the wrong
        // length throws instead of giving short output.
        val writer = Writer(if (includeSignature) SIGNED_BYTES else UNSIGNED_BYTES)
        writer.u8(MAGIC_1); writer.u8(MAGIC_2); writer.u8(VERSION)
        writer.bytes(statement.rootIdentityId)
        writer.bytes(statement.rootSigningPublicKey)
        writer.bytes(statement.deviceSerial.copyBytes())
        writer.i64(statement.revokedAtMs)
        if (includeSignature) writer.bytes(statement.signature)
        return writer.result()
    }

    private class Writer(size: Int) {
        private val data = ByteArray(size)
        private var offset = 0
        fun u8(value: Int) { data[offset++] = value.toByte() }
        /**
         * Most significant byte first: 258 becomes 00 00 00 00 00 00 01 02.
         */
        fun i64(value: Long) { repeat(8) { u8((value ushr (56 - it * 8)).toInt()) } }
        fun bytes(value: ByteArray) { value.copyInto(data, offset); offset += value.size }
        fun result(): ByteArray { require(offset == data.size); return data }
    }

    private class Reader(private val data: ByteArray) {
        private var offset = 0
        /**
         * Masking turns a signed byte such as -56 back into 200.
         */
        fun u8(): Int = data[offset++].toInt() and 0xff
        fun i64(): Long = (0 until 8).fold(0L) { acc, _ -> (acc shl 8) or u8().toLong() }
        fun bytes(count: Int): ByteArray = data.copyOfRange(offset, offset + count).also { offset += count }
    }
}
