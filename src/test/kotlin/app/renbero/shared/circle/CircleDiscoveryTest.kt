/*
 * Tests Circle discovery. A query carries a scan nonce and a time window. An offer echoes that
 * nonce with a public label and an enrollment text. The enrollment text is a prefix plus hex that
 * bundles a pairing code with a Circle invite. The tests cover the round trip from query to
 * scanned enrollment, how clock skew widens the query window, the label and bundle rules for
 * offers, and the single canonical text form that enrollment decoding accepts.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial
import app.renbero.shared.trust.PairingCapability
import app.renbero.shared.trust.PairingPlatform
import app.renbero.shared.trust.PairingQrPayload
import app.renbero.shared.trust.PairingQrTextCodec
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CircleDiscoveryTest {
    /**
     * The pairing code is encoded from fixed fields, so every test shares the same text.
     */
    private val pairingCode = PairingQrTextCodec.encode(
        PairingQrPayload(
            ByteArray(16) { 1 }, DeviceSerial(ByteArray(16) { 2 }), ByteArray(32) { 3 }, ByteArray(32) { 4 }, PairingPlatform.IOS,
            1_000, 61_000, setOf(PairingCapability.TEXT, PairingCapability.DELEGATED_DEVICE), "Phone",
        ),
    )
    /**
     * The invite's signature is 64 fixed bytes rather than a real signature; these tests only
     * check that it is carried through unchanged.
     */
    private val invite = CircleInvite(
        testCircleId, 1, ByteArray(32) { 5 }, CircleRootId(ByteArray(32) { 6 }), DeviceSerial(ByteArray(16) { 7 }),
        CircleRole.MEMBER, 1_000, 60_000, ByteArray(16) { 8 }, ByteArray(64) { 9 },
    )
    /**
     * The enrollment text is built once and reused as the base for each damaged copy.
     */
    private val enrollment = CircleEnrollmentQrCodec.encode(CircleEnrollmentQr(pairingCode, invite))

    /** The enrollment text with one raw byte changed. */
    private fun enrollmentWith(index: Int, byte: Int): String {
        // After the prefix is removed, each raw byte is two hex characters, so byte i sits at
        // characters 2i and 2i+1. Index 6, for example, replaces characters 12 and 13.
        val hex = enrollment.removePrefix(CircleEnrollmentQrCodec.PREFIX)
        return CircleEnrollmentQrCodec.PREFIX + hex.substring(0, index * 2) + "%02x".format(byte) + hex.substring(index * 2 + 2)
    }

    @Test
    fun `a query is answered by an offer carrying an enrollment code`() {
        val query = CircleDiscoveryQueryCodec.decode(CircleDiscoveryQueryCodec.encode(CircleDiscoveryQuery(ByteArray(16) { 1 }, 10_000, 40_000)))!!
        // With no skew, 20,000 lies inside the query's 10,000 to 40,000 window.
        assertTrue(query.isAcceptableAt(nowMs = 20_000, clockSkewMs = 0))
        // The offer echoes the query's scan nonce, which the asker matches against its own query.
        val offer = CircleDiscoveryOffer(query.copyScanNonce(), 20_000, 3, "Book club", enrollment)
        val decoded = CircleDiscoveryOfferCodec.decode(CircleDiscoveryOfferCodec.encode(offer))!!
        assertContentEquals(ByteArray(16) { 1 }, decoded.copyScanNonce())
        assertEquals("Book club", decoded.publicLabel)
        // The scanned bundle gives back the pairing code text exactly as it was.
        val scanned = CircleEnrollmentQrCodec.decode(decoded.enrollmentBundle)!!
        assertEquals(pairingCode, scanned.pairingCode)
        // The invites are compared through their encodings rather than as objects.
        assertContentEquals(CircleInviteCodec.encode(invite), CircleInviteCodec.encode(scanned.invite))
    }

    @Test
    fun `the query window widens by the skew on both sides`() {
        val query = CircleDiscoveryQuery(ByteArray(16), 10_000, 40_000)
        // The skew widens the window at both ends. With 5,000 ms of skew, 5,000 and 45,000 are
        // accepted, while 4,999 and 45,001 are refused.
        assertTrue(query.isAcceptableAt(5_000, 5_000))
        assertFalse(query.isAcceptableAt(4_999, 5_000))
        assertTrue(query.isAcceptableAt(45_000, 5_000))
        assertFalse(query.isAcceptableAt(45_001, 5_000))
        // A negative skew makes every time unacceptable.
        assertFalse(query.isAcceptableAt(20_000, -1))
        // A window of 30,001 ms is refused at construction. The 30,000 ms window used above is
        // accepted.
        assertFailsWith<IllegalArgumentException> { CircleDiscoveryQuery(ByteArray(16), 0, 30_001) }
        // Even one trailing byte makes the query decode return null.
        assertNull(CircleDiscoveryQueryCodec.decode(CircleDiscoveryQueryCodec.encode(query) + 0))
    }

    @Test
    fun `offers refuse bad labels and bundles`() {
        // A label with a leading space, a label with a tab, and a 49-character label are each
        // refused when the offer is constructed.
        assertFailsWith<IllegalArgumentException> { CircleDiscoveryOffer(ByteArray(16), 0, 3, " padded", enrollment) }
        assertFailsWith<IllegalArgumentException> { CircleDiscoveryOffer(ByteArray(16), 0, 3, "tab\there", enrollment) }
        assertFailsWith<IllegalArgumentException> { CircleDiscoveryOffer(ByteArray(16), 0, 3, "x".repeat(49), enrollment) }
        // A pairing code byte that is not UTF-8.
        assertFailsWith<IllegalArgumentException> { CircleDiscoveryOffer(ByteArray(16), 0, 3, "Club", enrollmentWith(6, 0xFF)) }
    }

    @Test
    fun `enrollment texts accept only their one canonical form`() {
        // The same byte edit that breaks the pairing code's UTF-8 also makes decode return null.
        assertNull(CircleEnrollmentQrCodec.decode(enrollmentWith(6, 0xFF)))
        // Upper-case hex, a trailing newline and an extra byte are each refused, so only the exact
        // lower-case encoding is accepted.
        assertNull(CircleEnrollmentQrCodec.decode(enrollment.uppercase()))
        assertNull(CircleEnrollmentQrCodec.decode("$enrollment\n"))
        assertNull(CircleEnrollmentQrCodec.decode(enrollment + "00"))
        // encode refuses an upper-cased pairing code, so no non-canonical text can be produced.
        assertFailsWith<IllegalArgumentException> { CircleEnrollmentQrCodec.encode(CircleEnrollmentQr(pairingCode.uppercase(), invite)) }
    }
}
