/*
 * Serializes content envelopes in three forms: the signed wire form, the same bytes without the
 * signature for signing, and associated data built from the header fields alone. decode reads only
 * the signed form and returns null unless the input re-encodes to identical bytes.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DEVICE_SERIAL_BYTES
import app.renbero.shared.trust.DeviceSerial

internal object CircleContentEnvelopeCodec {
    private val MAGIC = byteArrayOf('C'.code.toByte(), 'Y'.code.toByte(), 1)
    /**
     * The trailing NUL ends the domain label before the binary fields begin.
     */
    private val AAD_DOMAIN = "RenbeRo Circle content v1\u0000".encodeToByteArray()

    fun associatedData(
        circleId: CircleId,
        epoch: Long,
        sender: DeviceSerial,
        manifestHash: ByteArray,
        nonce: ByteArray
    ): ByteArray {
        // Repeats the envelope's own checks, so associated data can be built before any envelope
        // exists.
        require(epoch >= 1 && manifestHash.size == CIRCLE_HASH_BYTES && nonce.size == CIRCLE_CONTENT_NONCE_BYTES)
        val writer = ContentWriter(
            AAD_DOMAIN.size + 16 + java.lang.Long.BYTES +
                16 + 32 + nonce.size
        )
        writer.bytes(AAD_DOMAIN)
        writer.bytes(circleId.copyBytes())
        writer.i64(epoch)
        writer.bytes(sender.copyBytes())
        writer.bytes(manifestHash)
        writer.bytes(nonce)
        return writer.result()
    }

    /**
     * Uses the same layout as encode but stops before the signature, so it also works for an
     * envelope with an empty signature.
     */
    fun encodeForSigning(value: CircleContentEnvelope): ByteArray = encode(value, includeSignature = false)

    fun encode(value: CircleContentEnvelope): ByteArray {
        require(value.copySignature().size == CIRCLE_ED25519_SIGNATURE_BYTES)
        return encode(value, includeSignature = true)
    }

    fun decode(raw: ByteArray): CircleContentEnvelope? = try {
        val reader = ContentReader(raw)
        if (!reader.bytes(MAGIC.size).contentEquals(MAGIC)) return null
        // Fields are read in encode's order. The four-byte length prefix sets how many sealed
        // bytes are read, and a length the envelope rejects makes decode return null.
        val value = CircleContentEnvelope(
            circleId = CircleId(reader.bytes(CIRCLE_ID_BYTES)),
            epoch = reader.i64(),
            senderDeviceSerial = DeviceSerial(reader.bytes(DEVICE_SERIAL_BYTES)),
            manifestHash = reader.bytes(CIRCLE_HASH_BYTES),
            nonce = reader.bytes(CIRCLE_CONTENT_NONCE_BYTES),
            sealedContent = reader.bytes(reader.u32()),
            signature = reader.bytes(CIRCLE_ED25519_SIGNATURE_BYTES),
        )
        if (!reader.isAtEnd || !encode(value).contentEquals(raw)) null else value
    } catch (_: IllegalArgumentException) {
        null
    } catch (_: IndexOutOfBoundsException) {
        null
    }

    private fun encode(value: CircleContentEnvelope, includeSignature: Boolean): ByteArray {
        val sealed = value.copySealedContent()
        // Sized as magic, circle id, epoch, sender, a 32-byte hash, the nonce, a four-byte length,
        // the sealed bytes and an optional signature. An unsigned envelope with 17 sealed bytes
        // takes 108 bytes.
        val size = MAGIC.size + 16 + java.lang.Long.BYTES + 16 +
            32 + CIRCLE_CONTENT_NONCE_BYTES + Int.SIZE_BYTES + sealed.size +
            if (includeSignature) CIRCLE_ED25519_SIGNATURE_BYTES else 0
        val writer = ContentWriter(size)
        writer.bytes(MAGIC)
        writer.bytes(value.circleId.copyBytes())
        writer.i64(value.epoch)
        writer.bytes(value.senderDeviceSerial.copyBytes())
        writer.bytes(value.copyManifestHash())
        writer.bytes(value.copyNonce())
        writer.u32(sealed.size)
        writer.bytes(sealed)
        if (includeSignature) writer.bytes(value.copySignature())
        return writer.result()
    }
}
