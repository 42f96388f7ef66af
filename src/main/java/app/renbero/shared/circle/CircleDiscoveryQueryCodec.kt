/*
 * Converts discovery queries to and from a fixed layout: a four-byte magic, the nonce, then issue
 * and expiry times as big-endian eight-byte values.
 */
package app.renbero.shared.circle

object CircleDiscoveryQueryCodec {
    fun encode(value: CircleDiscoveryQuery): ByteArray = CircleDiscoveryWriter()
        .apply {
            bytes(MAGIC)
            bytes(value.copyScanNonce())
            i64(value.issuedAtMs)
            i64(value.expiresAtMs)
        }
        .result()

    /**
     * Short input, negative times and failed constructor checks all surface as
     * IllegalArgumentException and become null; leftover bytes after the expiry also give null.
     */
    fun decode(raw: ByteArray): CircleDiscoveryQuery? = try {
        val reader = CircleDiscoveryReader(raw)
        if (!reader.bytes(MAGIC.size).contentEquals(MAGIC)) return null
        val value = CircleDiscoveryQuery(
            scanNonce = reader.bytes(CIRCLE_DISCOVERY_NONCE_BYTES),
            issuedAtMs = reader.i64(),
            expiresAtMs = reader.i64()
        )
        value.takeIf { reader.isAtEnd }
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: IndexOutOfBoundsException) {
        null
    }

    private val MAGIC = byteArrayOf('C'.code.toByte(), 'D'.code.toByte(), 'Q'.code.toByte(), 1)
}
