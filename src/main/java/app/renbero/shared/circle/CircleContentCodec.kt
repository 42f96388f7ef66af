/*
 * Turns CircleContent into a fixed-order byte string and back. decode accepts only input that
 * encode would produce byte for byte, so each content has exactly one accepted encoding. Malformed
 * input yields null instead of an exception.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DEVICE_SERIAL_BYTES
import app.renbero.shared.trust.DeviceSerial

internal object CircleContentCodec {
    private val MAGIC = byteArrayOf('C'.code.toByte(), 'P'.code.toByte(), 1)
    /**
     * The fixed part is 70 bytes: magic, circle id, epoch, sender, content id, createdAt, a kind
     * byte and a two-byte body length. A 2-byte text body such as "hi" gives 72 bytes in all.
     */
    private const val FIXED_BYTES = 3 + 16 + 8 + 16 + 16 + 8 + 1 + 2

    fun encode(value: CircleContent): ByteArray {
        val body = value.copyBody()
        val writer = ContentWriter(FIXED_BYTES + body.size)
        writer.bytes(MAGIC)
        writer.bytes(value.circleId.copyBytes())
        writer.i64(value.epoch)
        writer.bytes(value.senderDeviceSerial.copyBytes())
        writer.bytes(value.contentId.copyBytes())
        writer.i64(value.createdAtMs)
        writer.u8(value.kind.wire)
        // A two-byte length is enough because CircleContent never allows a body longer than 4096
        // bytes.
        writer.u16(body.size)
        writer.bytes(body)
        return writer.result()
    }

    fun decode(raw: ByteArray): CircleContent? = try {
        val reader = ContentReader(raw)
        if (!reader.bytes(MAGIC.size).contentEquals(MAGIC)) return null
        val circleId = CircleId(reader.bytes(CIRCLE_ID_BYTES))
        val epoch = reader.i64()
        val sender = DeviceSerial(reader.bytes(DEVICE_SERIAL_BYTES))
        val contentId = CircleContentId(reader.bytes(CIRCLE_CONTENT_ID_BYTES))
        val createdAt = reader.i64()
        val kind = CircleContentKind.fromWire(reader.u8()) ?: return null
        val body = reader.bytes(reader.u16())
        val value = CircleContent(circleId, epoch, sender, contentId, createdAt, kind, body)
        // Trailing bytes, or any difference when the value is re-encoded, reject the input.
        if (!reader.isAtEnd || !encode(value).contentEquals(raw)) null else value
    } catch (_: IllegalArgumentException) {
        null
    } catch (_: IndexOutOfBoundsException) {
        null
    } catch (_: CharacterCodingException) {
        null
    }
}
