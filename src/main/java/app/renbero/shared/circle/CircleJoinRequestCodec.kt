/*
 * Encodes and decodes join requests in a fixed field order behind a three-byte magic. One writer
 * yields three forms: the device-signing form ends at the challenge, the root-signing form adds
 * the device signature, and the full form adds the root signature, so the root signature covers
 * the device one. decode accepts only the full form and returns null on malformed input.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DEVICE_SERIAL_BYTES
import app.renbero.shared.trust.DeviceSerial

object CircleJoinRequestCodec {
    private val MAGIC = byteArrayOf('C'.code.toByte(), 'J'.code.toByte(), 1)

    fun encodeForDeviceSigning(request: CircleJoinRequest): ByteArray = encode(request, 0)

    fun encodeForRootSigning(request: CircleJoinRequest): ByteArray = encode(request, 1)

    fun encode(request: CircleJoinRequest): ByteArray {
        // Both signatures must be present; partly signed requests can only be encoded through the
        // signing forms.
        require(request.copyDeviceSignature().size == CIRCLE_ED25519_SIGNATURE_BYTES)
        require(request.copyRootSignature().size == CIRCLE_ED25519_SIGNATURE_BYTES)
        return encode(request, 2)
    }

    fun decode(raw: ByteArray): CircleJoinRequest? {
        return try {
            val reader = CircleInviteReader(raw)
            if (!reader.bytes(MAGIC.size).contentEquals(MAGIC)) return null
            // Fields are read in the order encode writes them, with both signatures at full
            // length, so bytes made by encodeForDeviceSigning or encodeForRootSigning do not
            // decode to a request.
            CircleJoinRequest(
                circleId = CircleId(reader.bytes(CIRCLE_UUID_BYTES)),
                inviteHash = reader.bytes(CIRCLE_HASH_BYTES),
                rootSigningPublicKey = reader.bytes(CIRCLE_ED25519_PUBLIC_KEY_BYTES),
                deviceSerial = DeviceSerial(reader.bytes(DEVICE_SERIAL_BYTES)),
                deviceSigningPublicKey = reader.bytes(CIRCLE_ED25519_PUBLIC_KEY_BYTES),
                deviceNoisePublicKey = reader.bytes(CIRCLE_X25519_PUBLIC_KEY_BYTES),
                requestedRole = CircleRole.fromWire(reader.u8()) ?: return null,
                requestedAtMs = reader.i64(),
                challenge = reader.bytes(16),
                deviceSignature = reader.bytes(CIRCLE_ED25519_SIGNATURE_BYTES),
                rootSignature = reader.bytes(CIRCLE_ED25519_SIGNATURE_BYTES),
            ).takeIf { reader.isAtEnd }
        } catch (_: IllegalArgumentException) {
            // Failed length or role checks in the request constructor end here as null.
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }
    }

    // signatures: 0 = none, 1 = device signature, 2 = device and root signatures
    private fun encode(request: CircleJoinRequest, signatures: Int): ByteArray {
        return CircleInviteWriter().apply {
            bytes(MAGIC)
            bytes(request.circleId.copyBytes())
            bytes(request.copyInviteHash())
            bytes(request.copyRootSigningPublicKey())
            bytes(request.deviceSerial.copyBytes())
            bytes(request.copyDeviceSigningPublicKey())
            bytes(request.copyDeviceNoisePublicKey())
            u8(request.requestedRole.wire)
            i64(request.requestedAtMs)
            bytes(request.copyChallenge())
            // Example: signatures = 1 writes the device signature but not the root one, which is
            // the form the root signer receives.
            if (signatures >= 1) bytes(request.copyDeviceSignature())
            if (signatures >= 2) bytes(request.copyRootSignature())
        }.result()
    }
}
