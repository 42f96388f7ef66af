/*
 * Converts circle manifests to and from a fixed binary layout. The layout is two magic bytes, a
 * version byte, the circle header fields, a member count, each member followed by its devices, and
 * finally the signature. encodeForSigning writes everything except the signature. encode requires
 * a signed manifest and appends the signature, so the signed bytes are exactly the full encoding
 * minus its trailing signature. decode returns null rather than throwing on malformed input, so
 * callers treat null as a rejected manifest.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DEVICE_SERIAL_BYTES
import app.renbero.shared.trust.DeviceSerial

internal object CircleManifestCodec {
    fun encodeForSigning(manifest: CircleManifest): ByteArray = encode(manifest, includeSignature = false)

    fun encode(manifest: CircleManifest): ByteArray {
        // Unsigned manifests, which carry an empty signature as CircleManifestIssuer expects, are
        // rejected here; they go through encodeForSigning instead.
        require(manifest.copySignature().size == CIRCLE_ED25519_SIGNATURE_BYTES) { "signed manifest required" }
        return encode(manifest, includeSignature = true)
    }

    fun decode(raw: ByteArray): CircleManifest? {
        return try {
            val reader = Reader(raw)
            // The checks short-circuit, so decoding stops at the first byte that fails to match,
            // before any field is read.
            if (reader.u8() != MAGIC_1 || reader.u8() != MAGIC_2 || reader.u8() != VERSION) return null
            val circleId = CircleId(reader.bytes(CIRCLE_ID_BYTES))
            val epoch = reader.i64()
            val previousManifestHash = reader.bytes(CIRCLE_HASH_BYTES)
            val issuedAtMs = reader.i64()
            val signerRootId = CircleRootId(reader.bytes(CIRCLE_ROOT_ID_BYTES))
            val memberCount = reader.u8()
            // A count of zero or above the limit rejects the whole manifest, so an empty circle
            // never decodes.
            if (memberCount !in 1..CIRCLE_MAX_MEMBERS) return null
            val members = buildList(memberCount) {
                repeat(memberCount) {
                    val rootId = CircleRootId(reader.bytes(CIRCLE_ROOT_ID_BYTES))
                    // buildList and repeat are inline, so this return null exits decode itself,
                    // not just the lambda.
                    val role = CircleRole.fromWire(reader.u8()) ?: return null
                    val joinedEpoch = reader.i64()
                    val deviceCount = reader.u8()
                    if (deviceCount !in 1..CIRCLE_MAX_DEVICES_PER_MEMBER) return null
                    val devices = buildList(deviceCount) {
                        repeat(deviceCount) {
                            add(
                                CircleDevice(
                                    serial = DeviceSerial(reader.bytes(DEVICE_SERIAL_BYTES)),
                                    signingPublicKey = reader.bytes(CIRCLE_ED25519_PUBLIC_KEY_BYTES),
                                    noisePublicKey = reader.bytes(CIRCLE_X25519_PUBLIC_KEY_BYTES)
                                )
                            )
                        }
                    }
                    // CircleMember's constructor enforces a joined epoch of at least 1 and
                    // canonical device order. A violation throws IllegalArgumentException, which
                    // the catch below turns into null.
                    add(CircleMember(rootId, role, joinedEpoch, devices))
                }
            }
            val signature = reader.bytes(CIRCLE_ED25519_SIGNATURE_BYTES)
            // Trailing bytes after the signature are rejected, so extra data cannot be appended to
            // a valid encoding.
            if (!reader.isAtEnd) return null
            // Checks in CircleManifest's constructor that throw IllegalArgumentException are also
            // mapped to null by the catch below.
            CircleManifest(
                circleId = circleId,
                epoch = epoch,
                previousManifestHash = previousManifestHash,
                issuedAtMs = issuedAtMs,
                signerRootIdentityId = signerRootId,
                members = members,
                signature = signature
            )
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }
    }

    private fun encode(manifest: CircleManifest, includeSignature: Boolean): ByteArray {
        // The buffer is sized up front. For example, one member with two devices, unsigned, needs
        // HEADER_BYTES + MEMBER_BYTES + 2 * DEVICE_BYTES.
        val size = HEADER_BYTES +
            manifest.members.sumOf { member -> MEMBER_BYTES + member.devices.size * DEVICE_BYTES } +
            if (includeSignature) CIRCLE_ED25519_SIGNATURE_BYTES else 0
        val writer = Writer(size)
        writer.u8(MAGIC_1)
        writer.u8(MAGIC_2)
        writer.u8(VERSION)
        writer.bytes(manifest.circleId.copyBytes())
        writer.i64(manifest.epoch)
        writer.bytes(manifest.copyPreviousManifestHash())
        writer.i64(manifest.issuedAtMs)
        writer.bytes(manifest.signerRootIdentityId.copyBytes())
        writer.u8(manifest.members.size)
        manifest.members.forEach { member ->
            writer.bytes(member.rootIdentityId.copyBytes())
            writer.u8(member.role.wire)
            writer.i64(member.joinedEpoch)
            writer.u8(member.devices.size)
            member.devices.forEach { device ->
                writer.bytes(device.serial.copyBytes())
                writer.bytes(device.copySigningPublicKey())
                writer.bytes(device.copyNoisePublicKey())
            }
        }
        // The signature goes last so that the bytes before it are the same bytes encodeForSigning
        // produced and the signer signed.
        if (includeSignature) writer.bytes(manifest.copySignature())
        return writer.result()
    }

    private const val MAGIC_1 = 0x43
    private const val MAGIC_2 = 0x47
    private const val VERSION = 1
    /**
     * Counts two magic bytes, the version byte, the id, the 8-byte epoch, the hash, the 8-byte
     * timestamp, the signer id and the 1-byte member count, in write order.
     */
    private const val HEADER_BYTES = 2 + 1 + CIRCLE_ID_BYTES + 8 + CIRCLE_HASH_BYTES + 8 +
        CIRCLE_ROOT_ID_BYTES + 1
    /**
     * Root id, role byte, 8-byte joined epoch and device count byte.
     */
    private const val MEMBER_BYTES = CIRCLE_ROOT_ID_BYTES + 1 + 8 + 1
    /**
     * The size sum in encode relies on this equaling the serial and two keys written per device.
     */
    private const val DEVICE_BYTES = 16 + 2 * 32
}
