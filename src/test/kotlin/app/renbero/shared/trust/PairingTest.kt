/*
 * Tests QR pairing. A payload is turned into text and back, both sides hash the same transcript
 * input, a six-digit short code is derived from that hash, and PairingSessionRegistry confirms
 * each challenge at most once, within its time window and capacity.
 */
package app.renbero.shared.trust

import app.renbero.shared.TestCrypto
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PairingTest {
    private fun payload(challenge: Int = 1, createdAtMs: Long = 10_000) = PairingQrPayload(
        challenge = ByteArray(16) { challenge.toByte() },
        deviceSerial = DeviceSerial(ByteArray(16) { 2 }),
        deviceSigningPublicKey = ByteArray(32) { 3 },
        deviceNoisePublicKey = ByteArray(32) { 4 },
        platform = PairingPlatform.MACOS,
        createdAtMs = createdAtMs,
        expiresAtMs = createdAtMs + 60_000,
        capabilities = setOf(PairingCapability.TEXT, PairingCapability.DELEGATED_DEVICE, PairingCapability.CIRCLES),
        displayName = "Ada's laptop",
    )

    /**
     * Comparing the original and scanned hashes shows the text round trip keeps every byte the
     * transcript covers.
     */
    private fun transcript(value: PairingQrPayload) = TestCrypto.sha256(PairingQrTextCodec.transcriptInput(value))

    @Test
    fun `a scanned code pairs once both sides compare the same code`() {
        val text = PairingQrTextCodec.encode(payload())
        val scanned = PairingQrTextCodec.decode(text)!!
        assertContentEquals(transcript(payload()), transcript(scanned))
        val sas = pairingSas(transcript(scanned))
        val registry = PairingSessionRegistry()
        assertEquals(PairingConfirmation.CONFIRMED, registry.confirm(scanned, transcript(scanned), sas, nowMs = 20_000))
        // Confirming the same challenge again, even a second later, reports REPLAYED.
        assertEquals(PairingConfirmation.REPLAYED, registry.confirm(scanned, transcript(scanned), sas, nowMs = 21_000))
    }

    @Test
    fun `the code text and the short code`() {
        val text = PairingQrTextCodec.encode(payload())
        // Decoding is exact: uppercase, a leading space, extra hex or one missing character each
        // give null.
        assertNull(PairingQrTextCodec.decode(text.uppercase()))
        assertNull(PairingQrTextCodec.decode(" $text"))
        assertNull(PairingQrTextCodec.decode(text + "00"))
        assertNull(PairingQrTextCodec.decode(text.dropLast(1)))
        // The expected codes match reading the first three hash bytes as a big-endian number,
        // taken modulo 1,000,000 and padded to six digits: 0x010000 is 65536 and 0xFFFFFF is
        // 16777215.
        assertEquals("065536", pairingSas(byteArrayOf(1, 0, 0) + ByteArray(29)))
        assertEquals("777215", pairingSas(byteArrayOf(-1, -1, -1) + ByteArray(29)))
    }

    @Test
    fun `each confirmation outcome`() {
        val registry = PairingSessionRegistry(maxConsumedChallenges = 1)
        val first = payload(createdAtMs = 200_000)
        val hash = transcript(first)
        val sas = pairingSas(hash)
        // Now is 120_001 ms before createdAtMs, which is refused as not yet valid; 260_000 equals
        // expiresAtMs and already counts as expired.
        assertEquals(PairingConfirmation.NOT_YET_VALID, registry.confirm(first, hash, sas, nowMs = 200_000 - 120_001))
        assertEquals(PairingConfirmation.EXPIRED, registry.confirm(first, hash, sas, nowMs = 260_000))
        assertEquals(PairingConfirmation.SAS_MISMATCH, registry.confirm(first, hash, "12345", nowMs = 210_000))
        // A commit callback returning false rejects the pairing without consuming the challenge,
        // since the next confirm at the same time succeeds.
        assertEquals(PairingConfirmation.COMMIT_REJECTED, registry.confirm(first, hash, sas, 210_000) { false })
        assertEquals(PairingConfirmation.CONFIRMED, registry.confirm(first, hash, sas, nowMs = 210_000))

        val second = payload(challenge = 2, createdAtMs = 220_000)
        val secondHash = transcript(second)
        // With room for one consumed challenge, a second challenge is refused while the first is
        // still unexpired at 230_000.
        assertEquals(PairingConfirmation.CAPACITY_EXCEEDED, registry.confirm(second, secondHash, pairingSas(secondHash), 230_000))
        // The first challenge expires at 260_000, which frees its place.
        assertEquals(PairingConfirmation.CONFIRMED, registry.confirm(second, secondHash, pairingSas(secondHash), 260_000))
    }
}
