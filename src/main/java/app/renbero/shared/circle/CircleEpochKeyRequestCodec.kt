/*
 * Writes a request's fields in one fixed order with no length prefixes, since every field has a
 * fixed size. The signing form omits the signature, and the full form requires one. decode reads
 * the fields back in the same order and returns null on a wrong header, a field that fails the
 * request's checks, short input or leftover bytes.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DEVICE_SERIAL_BYTES
import app.renbero.shared.trust.DeviceSerial

/** Canonical zero-dependency signing codec for exact Circle epoch-key requests. */
object CircleEpochKeyRequestCodec {
    private val MAGIC = byteArrayOf(0x43, 0x55, 0x01)

    fun encodeForSigning(request: CircleEpochKeyRequest): ByteArray = encode(request, includeSignature = false)

    fun encode(request: CircleEpochKeyRequest): ByteArray {
        require(request.copySignature().size == CIRCLE_ED25519_SIGNATURE_BYTES)
        return encode(request, includeSignature = true)
    }

    fun decode(raw: ByteArray): CircleEpochKeyRequest? = try {
        val reader = RequestReader(raw)
        // The three header bytes are compared as a block before any field is read.
        if (!reader.bytes(MAGIC.size).contentEquals(MAGIC)) return null
        // Named arguments are evaluated in the order they are written, so the reads follow the
        // wire order; reordering them here would misparse input.
        val decoded = CircleEpochKeyRequest(
            circleId = CircleId(reader.bytes(CIRCLE_ID_BYTES)),
            epoch = reader.i64(),
            manifestHash = reader.bytes(CIRCLE_HASH_BYTES),
            requesterRootIdentityId = CircleRootId(reader.bytes(CIRCLE_ROOT_ID_BYTES)),
            requesterDeviceSerial = DeviceSerial(reader.bytes(DEVICE_SERIAL_BYTES)),
            requestedAtMs = reader.i64(),
            nonce = reader.bytes(CIRCLE_EPOCH_KEY_REQUEST_NONCE_BYTES),
            signature = reader.bytes(CIRCLE_ED25519_SIGNATURE_BYTES),
        )
        // Trailing bytes discard the request that was already built.
        if (!reader.isAtEnd) null else decoded
    } catch (_: IllegalArgumentException) {
        null
    } catch (_: IndexOutOfBoundsException) {
        null
    }

    private fun encode(request: CircleEpochKeyRequest, includeSignature: Boolean): ByteArray {
        val writer = RequestWriter()
        writer.bytes(MAGIC)
        writer.bytes(request.circleId.copyBytes())
        writer.i64(request.epoch)
        writer.bytes(request.copyManifestHash())
        writer.bytes(request.requesterRootIdentityId.copyBytes())
        writer.bytes(request.requesterDeviceSerial.copyBytes())
        writer.i64(request.requestedAtMs)
        writer.bytes(request.copyNonce())
        if (includeSignature) writer.bytes(request.copySignature())
        return writer.result()
    }
}
