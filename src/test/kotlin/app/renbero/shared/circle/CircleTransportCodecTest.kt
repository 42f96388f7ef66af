/*
 * Checks that a transport envelope wraps one already-encoded circle message of a declared kind.
 * create accepts the bytes only if they decode canonically as that kind, and encode and decode
 * round-trip the result. Decode refuses extra, altered and overlong input.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class CircleTransportCodecTest {
    private val owner = Person(1)
    /**
     * A one-member epoch-1 manifest with no previous manifest, used for its hash and its encoding.
     */
    private val manifest = signedManifest(1, null, 1_000, owner, listOf(owner.member(CircleRole.OWNER)))
    private val invite = CircleInviteCodec.encode(
        CircleInvite(
            testCircleId, 1, manifestHash(manifest), owner.rootId, owner.serial, CircleRole.MEMBER, 1_000, 2_000, ByteArray(16), ByteArray(64) { 1 },
        ),
    )
    private val contentEnvelope = CircleContentEnvelopeCodec.encode(
        CircleContentEnvelope(testCircleId, 1, DeviceSerial(ByteArray(16)), ByteArray(32), ByteArray(12), ByteArray(40), ByteArray(64) { 2 }),
    )

    @Test
    fun `manifests, invites and content envelopes travel in transport envelopes`() {
        mapOf(
            CircleTransportKind.MANIFEST to CircleManifestCodec.encode(manifest),
            CircleTransportKind.INVITE to invite,
            CircleTransportKind.CONTENT_ENVELOPE to contentEnvelope,
        ).forEach { (kind, bytes) ->
            val envelope = CircleTransportCodec.create(kind, bytes)!!
            // Equality after the round trip shows that kind and payload both survive.
            assertEquals(envelope, CircleTransportCodec.decode(CircleTransportCodec.encode(envelope)))
        }
    }

    @Test
    fun `non-canonical, trailing, unknown-kind and oversize input is refused`() {
        // create returns null rather than throwing: for invite bytes labelled MANIFEST, an invite
        // with a trailing byte, and the manifest's signing form instead of its full encoding.
        assertNull(CircleTransportCodec.create(CircleTransportKind.MANIFEST, invite))
        assertNull(CircleTransportCodec.create(CircleTransportKind.INVITE, invite + 0))
        assertNull(CircleTransportCodec.create(CircleTransportKind.MANIFEST, CircleManifestCodec.encodeForSigning(manifest)))
        // An envelope built directly skips create, so encode repeats the check and throws for a
        // JOIN_REQUEST holding invite bytes.
        assertFailsWith<IllegalArgumentException> {
            CircleTransportCodec.encode(CircleTransportEnvelope(CircleTransportKind.JOIN_REQUEST, invite))
        }
        val raw = CircleTransportCodec.encode(CircleTransportEnvelope(CircleTransportKind.INVITE, invite))
        assertNull(CircleTransportCodec.decode(raw + 0))
        // Changing byte 3 to 9 or byte 2 to 2 in a valid encoding must each be refused.
        assertNull(CircleTransportCodec.decode(raw.copyOf().also { it[3] = 9 }))
        assertNull(CircleTransportCodec.decode(raw.copyOf().also { it[2] = 2 }))
        // A hand-built header followed by 12,288 zero bytes is refused as oversize.
        assertNull(CircleTransportCodec.decode(byteArrayOf(0x43, 0x54, 1, 4, 0x30, 0x00) + ByteArray(12_288)))
    }
}
