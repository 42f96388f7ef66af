/*
 * Serializes epoch-key envelopes to a fixed-order byte layout and parses them back.
 * encodeForSigning writes every field except the signature, giving the bytes the issuer signs;
 * encode appends the signature and refuses unsigned envelopes. decode accepts only the signed form
 * and returns null for a wrong header, a bad length, truncated input or trailing bytes, so callers
 * never get a partly parsed envelope.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DEVICE_SERIAL_BYTES
import app.renbero.shared.trust.DeviceSerial

object CircleEpochKeyEnvelopeCodec {
    private const val MAGIC_1 = 0x43
    private const val MAGIC_2 = 0x4B
    private const val VERSION = 1
    // magic + circle id + epoch + device serial + manifest hash + signer id + sealed key length
    private const val FIXED_UNSIGNED_BYTES = 109

    fun encodeForSigning(envelope: CircleEpochKeyEnvelope): ByteArray = encode(envelope, includeSignature = false)

    fun encode(envelope: CircleEpochKeyEnvelope): ByteArray {
        require(envelope.copySignature().size == CIRCLE_ED25519_SIGNATURE_BYTES) { "signed envelope required" }
        return encode(envelope, includeSignature = true)
    }

    fun decode(raw: ByteArray): CircleEpochKeyEnvelope? = try {
        val reader = Reader(raw)
        // The || short-circuits, so the first mismatching header byte stops reading.
        if (reader.u8() != MAGIC_1 || reader.u8() != MAGIC_2 || reader.u8() != VERSION) return null
        val circleId = CircleId(reader.bytes(CIRCLE_ID_BYTES))
        val epoch = reader.i64()
        val recipientDevice = DeviceSerial(reader.bytes(DEVICE_SERIAL_BYTES))
        val manifestHash = reader.bytes(CIRCLE_HASH_BYTES)
        val signer = CircleRootId(reader.bytes(CIRCLE_ROOT_ID_BYTES))
        // The two-byte length is checked before the key is read, so a zero or oversized length
        // fails fast as an IllegalArgumentException and becomes null.
        val key = reader.bytes(reader.u16().also {
            require(it in 1..CIRCLE_MAX_SEALED_EPOCH_KEY_BYTES)
        })
        val signature = reader.bytes(CIRCLE_ED25519_SIGNATURE_BYTES)
        // Bytes left after the signature reject the input, so each envelope has only one accepted
        // encoding.
        if (!reader.isAtEnd) return null
        CircleEpochKeyEnvelope(
            circleId = circleId,
            epoch = epoch,
            recipientDeviceSerial = recipientDevice,
            manifestHash = manifestHash,
            signerRootIdentityId = signer,
            sealedEpochKey = key,
            signature = signature,
        )
    } catch (_: IllegalArgumentException) {
        null
    } catch (_: IndexOutOfBoundsException) {
        null
    }

    private fun encode(envelope: CircleEpochKeyEnvelope, includeSignature: Boolean): ByteArray {
        val key = envelope.copySealedEpochKey()
        // Exact output size: the fixed part, plus the key length, plus the signature length when
        // it is included.
        val total = FIXED_UNSIGNED_BYTES + key.size + if (includeSignature) CIRCLE_ED25519_SIGNATURE_BYTES else 0
        val writer = Writer(total)
        writer.u8(MAGIC_1); writer.u8(MAGIC_2); writer.u8(VERSION)
        writer.bytes(envelope.circleId.copyBytes())
        writer.i64(envelope.epoch)
        writer.bytes(envelope.recipientDeviceSerial.copyBytes())
        writer.bytes(envelope.copyManifestHash())
        writer.bytes(envelope.signerRootIdentityId.copyBytes())
        writer.u16(key.size); writer.bytes(key)
        if (includeSignature) writer.bytes(envelope.copySignature())
        return writer.result()
    }
}
