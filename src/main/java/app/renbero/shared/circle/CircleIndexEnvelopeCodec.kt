/*
 * Lays out a CircleIndexEnvelope as bytes and back, and builds the associated data used when
 * sealing or opening its delta. The signed and unsigned encodings share one private encoder that
 * differs only in whether the signature is appended. As a result, the signing bytes are exactly
 * the signed encoding minus its last field. decode reads the signed layout field by field and
 * returns null on a bad magic, an out-of-range sealed length, leftover bytes or any field the
 * envelope constructor rejects.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DEVICE_SERIAL_BYTES
import app.renbero.shared.trust.DeviceSerial

/** Canonical encoder/decoder for [CircleIndexEnvelope]. */
object CircleIndexEnvelopeCodec {
    private val MAGIC = byteArrayOf(0x43, 0x58, 0x01) // CX v1
    /**
     * This fixed label goes first in the associated data; it is NUL-terminated so the point where
     * the label ends is unambiguous.
     */
    private val AAD_DOMAIN =
        "RenbeRo Circle sync index v1\u0000".encodeToByteArray()

    /** Builds the AEAD associated data for a sync-index envelope. */
    fun associatedData(
        circleId: CircleId,
        epoch: Long,
        senderDeviceSerial: DeviceSerial,
        manifestHash: ByteArray,
        nonce: ByteArray,
    ): ByteArray {
        // These are the same checks the envelope constructor makes, so associated data is never
        // built from values an envelope would reject.
        require(epoch >= 1)
        require(manifestHash.size == CIRCLE_HASH_BYTES)
        require(nonce.size == CIRCLE_INDEX_NONCE_BYTES)

        // The capacity is the label plus the fixed header field sizes. The sealed length and
        // signature are left out, so altering any included header field changes the associated
        // data and makes the AEAD open fail.
        val writer = IndexWriter(
            AAD_DOMAIN.size +
                16 +
                8 +
                16 +
                32 +
                12,
        )
        writer.bytes(AAD_DOMAIN)
        writer.bytes(circleId.copyBytes())
        writer.i64(epoch)
        writer.bytes(senderDeviceSerial.copyBytes())
        writer.bytes(manifestHash)
        writer.bytes(nonce)
        return writer.result()
    }

    /** Encodes the envelope without its signature. */
    fun encodeForSigning(envelope: CircleIndexEnvelope): ByteArray =
        encode(envelope, includeSignature = false)

    /** Encode a fully signed envelope. */
    fun encode(envelope: CircleIndexEnvelope): ByteArray {
        // Requiring a full signature keeps an unsigned envelope out of the signed layout that
        // decode expects.
        require(envelope.copySignature().size == CIRCLE_ED25519_SIGNATURE_BYTES) {
            "signed sync-index envelope required"
        }
        return encode(envelope, includeSignature = true)
    }

    fun decode(raw: ByteArray): CircleIndexEnvelope? =
        try {
            val reader = IndexReader(raw)
            if (!reader.bytes(MAGIC.size).contentEquals(MAGIC)) {
                return null
            }
            val circleId = CircleId(reader.bytes(CIRCLE_ID_BYTES))
            val epoch = reader.i64()
            val sender = DeviceSerial(reader.bytes(DEVICE_SERIAL_BYTES))
            val manifestHash = reader.bytes(CIRCLE_HASH_BYTES)
            val nonce = reader.bytes(CIRCLE_INDEX_NONCE_BYTES)
            // The length prefix is range-checked before reading, so an out-of-range value is
            // refused without reading that many bytes.
            val sealedSize = reader.u32()
            if (
                sealedSize !in
                    17..CIRCLE_INDEX_MAX_SEALED_BYTES
            ) {
                return null
            }
            val sealed = reader.bytes(sealedSize)
            val signature = reader.bytes(CIRCLE_ED25519_SIGNATURE_BYTES)
            if (!reader.isAtEnd) {
                return null
            }

            CircleIndexEnvelope(
                circleId,
                epoch,
                sender,
                manifestHash,
                nonce,
                sealed,
                signature,
            )
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }

    private fun encode(
        envelope: CircleIndexEnvelope,
        includeSignature: Boolean,
    ): ByteArray {
        val sealed = envelope.copySealedDelta()
        // For example, a 17-byte sealed delta gives 3 + 84 + 4 + 17 = 108 bytes to sign, and 172
        // once the 64-byte signature is added.
        val total =
            MAGIC.size +
                16 +
                8 +
                16 +
                32 +
                12 +
                4 +
                sealed.size +
                (if (includeSignature) CIRCLE_ED25519_SIGNATURE_BYTES else 0)

        val writer = IndexWriter(total)
        writer.bytes(MAGIC)
        writer.bytes(envelope.circleId.copyBytes())
        writer.i64(envelope.epoch)
        writer.bytes(envelope.senderDeviceSerial.copyBytes())
        writer.bytes(envelope.copyManifestHash())
        writer.bytes(envelope.copyNonce())
        writer.u32(sealed.size)
        writer.bytes(sealed)
        if (includeSignature) {
            writer.bytes(envelope.copySignature())
        }
        return writer.result()
    }
}
