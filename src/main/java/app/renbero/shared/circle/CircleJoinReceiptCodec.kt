/*
 * Converts join receipts to and from a fixed-layout byte form that begins with a three-byte magic.
 * encodeForSigning leaves the signature out so the issuer can sign everything else, encode
 * requires a full signature and appends it, and decode reads the same fields in the same order,
 * returning null on bad magic, an unknown role, wrong lengths or trailing bytes.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DEVICE_SERIAL_BYTES
import app.renbero.shared.trust.DeviceSerial

object CircleJoinReceiptCodec {
    private val MAGIC = byteArrayOf('C'.code.toByte(), 'R'.code.toByte(), 1)

    fun encodeForSigning(receipt: CircleJoinReceipt): ByteArray = encode(receipt, includeSignature = false)

    fun encode(receipt: CircleJoinReceipt): ByteArray {
        // Unsigned receipts throw here; they can only be encoded through encodeForSigning.
        require(receipt.copySignature().size == CIRCLE_ED25519_SIGNATURE_BYTES)
        return encode(receipt, includeSignature = true)
    }

    fun decode(raw: ByteArray): CircleJoinReceipt? {
        return try {
            val reader = ReceiptReader(raw)
            if (!reader.bytes(MAGIC.size).contentEquals(MAGIC)) return null
            // Fields are read in the order the private encode writes them, and the signature is
            // always read at full length. takeIf turns leftover trailing bytes into null.
            CircleJoinReceipt(
                circleId = CircleId(reader.bytes(CIRCLE_UUID_BYTES)),
                inviteHash = reader.bytes(CIRCLE_HASH_BYTES),
                joinHash = reader.bytes(CIRCLE_HASH_BYTES),
                nextManifestHash = reader.bytes(CIRCLE_HASH_BYTES),
                acceptedRootIdentityId = CircleRootId(reader.bytes(CIRCLE_ROOT_ID_BYTES)),
                acceptedDeviceSerial = DeviceSerial(reader.bytes(DEVICE_SERIAL_BYTES)),
                acceptedRole = CircleRole.fromWire(reader.u8()) ?: return null,
                acceptedAtMs = reader.i64(),
                authorizerRootIdentityId = CircleRootId(reader.bytes(CIRCLE_ROOT_ID_BYTES)),
                authorizerDeviceSerial = DeviceSerial(reader.bytes(DEVICE_SERIAL_BYTES)),
                signature = reader.bytes(CIRCLE_ED25519_SIGNATURE_BYTES),
            ).takeIf { reader.isAtEnd() }
        } catch (_: IllegalArgumentException) {
            // Failed init checks in the receipt or its ids end here as null instead of
            // propagating.
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }
    }

    /**
     * The signature is written last, so the signed form is the signing form plus exactly
     * CIRCLE_ED25519_SIGNATURE_BYTES appended bytes.
     */
    private fun encode(receipt: CircleJoinReceipt, includeSignature: Boolean): ByteArray {
        return ReceiptWriter().apply {
            bytes(MAGIC)
            bytes(receipt.circleId.copyBytes())
            bytes(receipt.copyInviteHash())
            bytes(receipt.copyJoinHash())
            bytes(receipt.copyNextManifestHash())
            bytes(receipt.acceptedRootIdentityId.copyBytes())
            bytes(receipt.acceptedDeviceSerial.copyBytes())
            u8(receipt.acceptedRole.wire)
            i64(receipt.acceptedAtMs)
            bytes(receipt.authorizerRootIdentityId.copyBytes())
            bytes(receipt.authorizerDeviceSerial.copyBytes())
            if (includeSignature) bytes(receipt.copySignature())
        }.result()
    }
}
