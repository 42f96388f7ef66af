/*
 * Converts CircleInvite to and from a fixed-order binary layout with no length prefixes. The
 * layout is the magic prefix, then circle id, epoch, manifest hash, inviter root id, device
 * serial, role byte, issued and expiry times, the 16-byte challenge and, when present, the
 * signature. encodeForSigning gives the exact bytes a signature covers. encode and decode handle
 * the full signed form.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DEVICE_SERIAL_BYTES
import app.renbero.shared.trust.DeviceSerial

/** Deterministic canonical binary codec for CircleInvite. */
object CircleInviteCodec {
    /**
     * Three-byte prefix that decode checks before reading any field.
     */
    private val MAGIC = byteArrayOf(0x43, 0x51, 0x01)

    fun encodeForSigning(invite: CircleInvite): ByteArray = encode(invite, includeSignature = false)

    fun encode(invite: CircleInvite): ByteArray {
        // Only fully signed invites are encoded here, so the output always ends with a full-length
        // signature.
        require(invite.copySignature().size == CIRCLE_ED25519_SIGNATURE_BYTES)
        return encode(invite, includeSignature = true)
    }

    /**
     * Any parsing or validation failure becomes null. This covers a short buffer, a negative time,
     * a bad constructor argument, an unknown role, a wrong prefix or trailing bytes.
     */
    fun decode(raw: ByteArray): CircleInvite? = try {
        val reader = CircleInviteReader(raw)
        if (!reader.bytes(MAGIC.size).contentEquals(MAGIC)) return null
        // Named arguments are evaluated in source order, which matches the order encode writes the
        // fields.
        CircleInvite(
            circleId = CircleId(reader.bytes(CIRCLE_ID_BYTES)),
            epoch = reader.i64(),
            manifestHash = reader.bytes(CIRCLE_HASH_BYTES),
            inviterRootIdentityId = CircleRootId(reader.bytes(CIRCLE_ROOT_ID_BYTES)),
            inviterDeviceSerial = DeviceSerial(reader.bytes(DEVICE_SERIAL_BYTES)),
            offeredRole = CircleRole.fromWire(reader.u8()) ?: return null,
            issuedAtMs = reader.i64(),
            expiresAtMs = reader.i64(),
            challenge = reader.bytes(16),
            signature = reader.bytes(CIRCLE_ED25519_SIGNATURE_BYTES),
        ).takeIf { reader.isAtEnd }
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: IndexOutOfBoundsException) {
        null
    }

    /**
     * The signature is always the last field, so the signing bytes are the full encoding minus its
     * signature suffix.
     */
    private fun encode(invite: CircleInvite, includeSignature: Boolean): ByteArray = CircleInviteWriter().apply {
        bytes(MAGIC)
        bytes(invite.circleId.copyBytes())
        i64(invite.epoch)
        bytes(invite.copyManifestHash())
        bytes(invite.inviterRootIdentityId.copyBytes())
        bytes(invite.inviterDeviceSerial.copyBytes())
        u8(invite.offeredRole.wire)
        i64(invite.issuedAtMs)
        i64(invite.expiresAtMs)
        bytes(invite.copyChallenge())
        if (includeSignature) bytes(invite.copySignature())
    }.result()
}
