/*
 * Checks LanApplicationCodec, which wraps identity, pairing-confirmation, file, chat and circle
 * payloads in one frame format. Its decode returns the matching LanApplicationMessage case, or
 * null when the frame is bad. The inner payloads are built by their own codecs, so each round trip
 * shows that the frame carries those bytes into the right case.
 */
package app.renbero.shared.lan

import app.renbero.shared.circle.CircleId
import app.renbero.shared.circle.CircleInvite
import app.renbero.shared.circle.CircleInviteCodec
import app.renbero.shared.circle.CircleRole
import app.renbero.shared.circle.CircleRootId
import app.renbero.shared.circle.CircleTransportCodec
import app.renbero.shared.circle.CircleTransportEnvelope
import app.renbero.shared.circle.CircleTransportKind
import app.renbero.shared.file.FileCancel
import app.renbero.shared.file.FileCancelReason
import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileProtocolCodec
import app.renbero.shared.trust.DeviceSerial
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

class LanApplicationCodecTest {
    @Test
    fun `each frame kind decodes to its case`() {
        // identity and pairingConfirmation both take the 32-byte key and the 64-byte proof, and
        // the confirmation exposes the proof as its signature.
        val key = ByteArray(32) { 1 }
        val proof = ByteArray(64) { 2 }
        val identity = assertIs<LanApplicationMessage.Identity>(LanApplicationCodec.decode(LanApplicationCodec.identity(key, proof)))
        assertContentEquals(key, identity.signingPublicKey)
        assertContentEquals(proof, identity.proof)

        // The file case keeps the inner encoding byte for byte, so FileProtocolCodec can decode it
        // again.
        val cancel = FileProtocolCodec.encode(FileCancel(FileId(ByteArray(16)), FileCancelReason.SUPERSEDED))
        val file = assertIs<LanApplicationMessage.FileProtocol>(LanApplicationCodec.decode(LanApplicationCodec.file(cancel)))
        assertContentEquals(cancel, file.encoded)

        val confirmation = LanApplicationCodec.decode(LanApplicationCodec.pairingConfirmation(key, proof))
        assertContentEquals(proof, assertIs<LanApplicationMessage.PairingConfirmation>(confirmation).signature)

        val ack = LanChatCodec.encode(LanChatMessage.Ack(ByteArray(16), ByteArray(8), ByteArray(8) { 1 }, 5, proof))
        assertIs<LanApplicationMessage.ChatProtocol>(LanApplicationCodec.decode(LanApplicationCodec.chat(ack)))

        val invite = CircleInvite(
            CircleId(ByteArray(16)), 1, ByteArray(32), CircleRootId(ByteArray(32)), DeviceSerial(ByteArray(16)),
            CircleRole.MEMBER, 0, 1_000, ByteArray(16), proof,
        )
        val transport = CircleTransportCodec.encode(CircleTransportEnvelope(CircleTransportKind.INVITE, CircleInviteCodec.encode(invite)))
        assertIs<LanApplicationMessage.CircleProtocol>(LanApplicationCodec.decode(LanApplicationCodec.circle(transport)))
    }

    @Test
    fun `bad magic, version, type and size give null`() {
        // Byte 0 lies in the magic, byte 4 is the version and byte 5 is the type. Changing any of
        // them, adding a trailing byte or cutting the frame to five bytes gives null instead of
        // throwing.
        val frame = LanApplicationCodec.identity(ByteArray(32), ByteArray(64))
        assertNull(LanApplicationCodec.decode(frame.copyOf().also { it[0] = 0 }))
        assertNull(LanApplicationCodec.decode(frame.copyOf().also { it[4] = 2 }))
        assertNull(LanApplicationCodec.decode(frame.copyOf().also { it[5] = 9 }))
        assertNull(LanApplicationCodec.decode(frame + 0))
        assertNull(LanApplicationCodec.decode(frame.copyOf(5)))
        // A type byte of 5 also gives null for this body, which was built as an identity.
        assertNull(LanApplicationCodec.decode(frame.copyOf().also { it[5] = 5 }))
        // Encoding is stricter than decoding: a 110-byte chat body throws rather than being
        // framed.
        assertFailsWith<IllegalArgumentException> { LanApplicationCodec.chat(ByteArray(110)) }
    }
}
