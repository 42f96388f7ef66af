/*
 * Tests the Circle content layers. CircleContentCodec turns a message into plaintext, and
 * TestCrypto seals that plaintext under associated data from CircleContentEnvelopeCodec. The
 * envelope is then signed and encoded. The receiver decodes the envelope, verifies the signature,
 * recomputes the associated data from the decoded fields, opens the sealed bytes and decodes the
 * content. The other tests check the content layout's length field and the frames decode refuses.
 */
package app.renbero.shared.circle

import app.renbero.shared.TestCrypto
import app.renbero.shared.trust.DeviceSerial
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class CircleContentTest {
    /**
     * These sender and manifest-hash values are shared by the sealing side and the associated data
     * the receiver recomputes.
     */
    private val sender = DeviceSerial(ByteArray(16) { 2 })
    private val manifestHash = ByteArray(32) { 3 }

    /**
     * Builds a TEXT content in testCircleId at epoch 1. Construction refuses an empty body.
     */
    private fun text(body: ByteArray) =
        CircleContent(testCircleId, 1, sender, CircleContentId(ByteArray(16) { 4 }), 5_000, CircleContentKind.TEXT, body)

    @Test
    fun `content is sealed under its envelope's associated data and opened again`() {
        val key = TestCrypto.bytes(32)
        val nonce = TestCrypto.bytes(CIRCLE_CONTENT_NONCE_BYTES)
        // The associated data binds circle id, epoch, sender serial, manifest hash and nonce. If
        // any of them changes in transit, open throws instead of returning content.
        val aad = CircleContentEnvelopeCodec.associatedData(testCircleId, 1, sender, manifestHash, nonce)
        val sealed = TestCrypto.seal(key, nonce, aad, CircleContentCodec.encode(text("hello circle".encodeToByteArray())))
        val author = TestCrypto.Ed25519Key()
        val unsigned = CircleContentEnvelope(testCircleId, 1, sender, manifestHash, nonce, sealed, ByteArray(0))
        // The signature covers encodeForSigning of the envelope with an empty signature. The
        // receiver passes the signed envelope to the same function and the check still passes, so
        // those bytes do not depend on the signature field.
        val signature = author.sign(CircleContentEnvelopeCodec.encodeForSigning(unsigned))
        val raw = CircleContentEnvelopeCodec.encode(CircleContentEnvelope(testCircleId, 1, sender, manifestHash, nonce, sealed, signature))

        // The !! throws if the encoded envelope does not decode.
        val received = CircleContentEnvelopeCodec.decode(raw)!!
        assertEquals(true, TestCrypto.verify(author.publicKey, CircleContentEnvelopeCodec.encodeForSigning(received), received.copySignature()))
        val receivedAad = CircleContentEnvelopeCodec.associatedData(
            received.circleId, received.epoch, received.senderDeviceSerial, received.copyManifestHash(), received.copyNonce(),
        )
        // The content is opened with associated data built only from received fields, so the
        // receiver never relies on the sender's own array.
        val content = CircleContentCodec.decode(TestCrypto.open(key, received.copyNonce(), receivedAad, received.copySealedContent()))!!
        assertEquals("hello circle", content.copyBody().decodeToString())
        // An extra trailing byte makes the envelope decode return null.
        assertNull(CircleContentEnvelopeCodec.decode(raw + 0))
    }

    @Test
    fun `a text of 300 bytes encodes its two-byte length`() {
        val raw = CircleContentCodec.encode(text(ByteArray(300) { 'c'.code.toByte() }))
        // The layout is 70 bytes before the body, and offsets 68 and 69 hold the body length
        // big-endian: 300 = 0x012C.
        assertEquals(70 + 300, raw.size)
        assertContentEquals(byteArrayOf(0x01, 0x2C), raw.copyOfRange(68, 70))
        assertContentEquals(ByteArray(300) { 'c'.code.toByte() }, CircleContentCodec.decode(raw)!!.copyBody())
    }

    @Test
    fun `decode refuses malformed text, unknown kinds and wrong file references`() {
        val raw = CircleContentCodec.encode(text("ab".encodeToByteArray()))
        // 0xC3 followed by 0x28, written at body offset 70, is not valid UTF-8, so the text body
        // is refused.
        assertNull(CircleContentCodec.decode(raw.copyOf().also { it[70] = 0xC3.toByte(); it[71] = 0x28 }))
        // Offset 67 holds the kind. An unknown value 3 is refused, and so is the FILE_REFERENCE
        // kind when the body is ordinary text.
        assertNull(CircleContentCodec.decode(raw.copyOf().also { it[67] = 3 }))
        assertNull(CircleContentCodec.decode(raw.copyOf().also { it[67] = CircleContentKind.FILE_REFERENCE.wire.toByte() }))
        assertNull(CircleContentCodec.decode(raw + 0))
        assertFailsWith<IllegalArgumentException> { text(ByteArray(0)) }
    }
}
