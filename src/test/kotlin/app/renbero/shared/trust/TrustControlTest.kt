/*
 * Tests trust control messages between a requester and a recipient. Construction enforces per-kind
 * rules, a binary codec signs and round-trips messages, a text form carries acceptances only, and
 * TrustTranscript binds a request to its acceptance. A final test drives PeerCapabilityPolicy,
 * which allows only one exact combination of its seven checks.
 */
package app.renbero.shared.trust

import app.renbero.shared.TestCrypto
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TrustControlTest {
    private val requester = TestCrypto.Ed25519Key()
    private val recipient = TestCrypto.Ed25519Key()
    private val transcript = ByteArray(32) { 9 }
    /**
     * Default hash for kinds that take no transcript; a DECLINE given the real transcript is
     * rejected.
     */
    private val zero = ByteArray(32)

    /**
     * Builds a message with fixed identifiers and the two test keys in the requester and recipient
     * slots; the constructor runs the per-kind checks, so invalid combinations throw here.
     */
    private fun message(
        kind: TrustControlKind,
        role: TrustActorRole,
        proof: TrustProofMethod = TrustProofMethod.NONE,
        hash: ByteArray = zero,
        capabilities: Set<TrustCapability> = setOf(TrustCapability.CHAT, TrustCapability.FILES),
        createdAtMs: Long = 1_000,
        expiresAtMs: Long = 61_000,
        signature: ByteArray = ByteArray(0),
    ) = TrustControlMessage(
        kind, role, ByteArray(16) { 1 }, ByteArray(8) { 2 }, ByteArray(32) { 3 }, requester.publicKey,
        ByteArray(8) { 4 }, ByteArray(32) { 5 }, recipient.publicKey, createdAtMs, expiresAtMs, capabilities, proof,
        ByteArray(16) { 6 }, hash, signature,
    )

    private val request = message(TrustControlKind.REQUEST, TrustActorRole.REQUESTER)
    /**
     * The acceptance narrows the request: CHAT only instead of CHAT and FILES, and an expiry of
     * 60_000 against the request's 61_000.
     */
    private val acceptance = message(
        TrustControlKind.ACCEPT, TrustActorRole.RECIPIENT, TrustProofMethod.QR,
        capabilities = setOf(TrustCapability.CHAT), createdAtMs = 2_000, expiresAtMs = 60_000,
    )

    @Test
    fun `a signed request crosses the wire and verifies with the actor's key`() {
        // The signature covers signingInput of the unsigned request; verifying with
        // actorSigningPublicKey shows a REQUESTER message resolves to the requester's key.
        val signed = request.copy(signature = requester.sign(TrustControlCodec.signingInput(request)))
        val raw = TrustControlCodec.encode(signed)
        assertEquals(295, raw.size)
        val decoded = TrustControlCodec.decode(raw)!!
        assertContentEquals(raw, TrustControlCodec.encode(decoded))
        // This passes only because message equality compares the byte arrays by content, as
        // decoding produces new arrays.
        assertEquals(signed, decoded)
        assertTrue(TestCrypto.verify(decoded.actorSigningPublicKey(), TrustControlCodec.signingInput(request), decoded.signature))
        // An extra byte, or other values at offsets 3 and 181, make decode return null.
        assertNull(TrustControlCodec.decode(raw + 0))
        assertNull(TrustControlCodec.decode(raw.copyOf().also { it[3] = 7 }))
        assertNull(TrustControlCodec.decode(raw.copyOf().also { it[181] = 4 }))
    }

    @Test
    fun `each kind holds its role, proof and transcript rules`() {
        // The valid calls show DECLINE with no proof and the default hash, GRANT with REMOTE_SAS
        // and the transcript, and REVOKE and ACK with no capabilities.
        message(TrustControlKind.DECLINE, TrustActorRole.RECIPIENT)
        message(TrustControlKind.GRANT, TrustActorRole.RECIPIENT, TrustProofMethod.REMOTE_SAS, transcript)
        message(TrustControlKind.REVOKE, TrustActorRole.REQUESTER, capabilities = emptySet())
        message(TrustControlKind.ACK, TrustActorRole.REQUESTER, TrustProofMethod.DIRECT_CONSENT, transcript, emptySet())
        // Each failing case breaks a rule: the wrong role, a lifetime of 86_400_001 ms (one past
        // 24 hours), ACCEPT without proof or capabilities, DECLINE with a transcript, or QR proof
        // on GRANT, on a recipient's REVOKE, or on ACK.
        listOf(
            { message(TrustControlKind.REQUEST, TrustActorRole.RECIPIENT) },
            { message(TrustControlKind.REQUEST, TrustActorRole.REQUESTER, expiresAtMs = 1_000 + 86_400_001) },
            { message(TrustControlKind.ACCEPT, TrustActorRole.RECIPIENT) },
            { message(TrustControlKind.ACCEPT, TrustActorRole.RECIPIENT, TrustProofMethod.QR, capabilities = emptySet()) },
            { message(TrustControlKind.DECLINE, TrustActorRole.RECIPIENT, hash = transcript) },
            { message(TrustControlKind.GRANT, TrustActorRole.RECIPIENT, TrustProofMethod.QR) },
            { message(TrustControlKind.REVOKE, TrustActorRole.RECIPIENT, TrustProofMethod.QR) },
            { message(TrustControlKind.ACK, TrustActorRole.REQUESTER, TrustProofMethod.QR, transcript) },
        ).forEach { assertFailsWith<IllegalArgumentException> { it() } }
    }

    @Test
    fun `the acceptance text round-trips and refuses other forms`() {
        val signed = acceptance.copy(signature = recipient.sign(TrustControlCodec.signingInput(acceptance)))
        val text = TrustControlTextCodec.encodeAcceptance(signed)
        assertContentEquals(TrustControlCodec.encode(signed), TrustControlCodec.encode(TrustControlTextCodec.decodeAcceptance(text)!!))
        // The text form refuses trailing whitespace and uppercase, and a REMOTE_SAS acceptance is
        // refused both when decoded from well-formed prefixed hex and when encoded.
        assertNull(TrustControlTextCodec.decodeAcceptance("$text "))
        assertNull(TrustControlTextCodec.decodeAcceptance(text.uppercase()))
        val sas = signed.copy(proofMethod = TrustProofMethod.REMOTE_SAS)
        assertNull(TrustControlTextCodec.decodeAcceptance(TrustControlTextCodec.PREFIX + TestCrypto.hex(TrustControlCodec.encode(sas))))
        assertFailsWith<IllegalArgumentException> { TrustControlTextCodec.encodeAcceptance(sas) }
    }

    @Test
    fun `the transcript binds request then acceptance, which may only narrow`() {
        val input = TrustTranscript.input(request, acceptance)
        val requestBytes = TrustControlCodec.signingInput(request)
        val acceptanceBytes = TrustControlCodec.signingInput(acceptance)
        // Only the tail is checked here: the request's signing input followed by the acceptance's.
        assertContentEquals(requestBytes + acceptanceBytes, input.copyOfRange(input.size - requestBytes.size - acceptanceBytes.size, input.size))
        assertFailsWith<IllegalArgumentException> { TrustTranscript.input(acceptance, request) }
        // The request allows only FILES while the acceptance keeps CHAT, so the acceptance would
        // widen it; a later expiry or a changed recipient key is refused as well.
        assertFailsWith<IllegalArgumentException> {
            TrustTranscript.input(request.copy(capabilities = setOf(TrustCapability.FILES)), acceptance)
        }
        assertFailsWith<IllegalArgumentException> { TrustTranscript.input(request, acceptance.copy(expiresAtMs = 62_000)) }
        assertFailsWith<IllegalArgumentException> { TrustTranscript.input(request, acceptance.copy(recipientSigningPublicKey = requester.publicKey)) }
        assertFailsWith<IllegalArgumentException> { TrustTranscript.capabilityInput(emptySet()) }
    }

    @Test
    fun `the peer capability gate denies when any one check fails`() {
        // The one passing combination is all true except index 1, so the policy's second argument
        // must be false; flipping any single entry must then deny.
        val checks = BooleanArray(7) { it != 1 }
        fun allows(values: BooleanArray) =
            PeerCapabilityPolicy.allows(values[0], values[1], values[2], values[3], values[4], values[5], values[6])
        assertTrue(allows(checks))
        checks.indices.forEach { index ->
            assertFalse(allows(checks.copyOf().also { it[index] = !it[index] }), "check $index")
        }
    }
}
