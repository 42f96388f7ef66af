/*
 * Tests CircleEpochKeyRequestValidator against a manifest of one owner and one member at epoch 1.
 * A request is issued through CircleEpochKeyRequestIssuer, which signs it with a device key, and
 * it goes through the codec before validation. The tests check the accepted case and each refusal
 * result, including the exact edges for a request time in the future and for a request's age.
 */
package app.renbero.shared.circle

import app.renbero.shared.TestCrypto
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CircleEpochKeyRequestTest {
    private val owner = Person(1)
    private val member = Person(2)
    /**
     * Epoch 1 was issued at 1,000, which becomes the earliest time a request can carry.
     */
    private val manifest = signedManifest(1, null, 1_000, owner, listOf(owner.member(CircleRole.OWNER), member.member(CircleRole.MEMBER)))
    /**
     * The validator receives the JDK hash and verify functions as callbacks.
     */
    private val validator = CircleEpochKeyRequestValidator(TestCrypto::sha256, TestCrypto::verify)
    private val day = 24L * 60 * 60 * 1_000

    /**
     * The defaults give a valid request from the member's device at 5,000 for the current manifest
     * hash. Each parameter lets a test break exactly one field, and signingDevice lets the signer
     * differ from the named device.
     */
    private fun request(
        requestedAtMs: Long = 5_000,
        circleId: CircleId = testCircleId,
        epoch: Long = 1,
        hash: ByteArray = manifestHash(manifest),
        requester: Person = member,
        signingDevice: TestCrypto.Ed25519Key = requester.device,
    ) = CircleEpochKeyRequestIssuer.issue(
        CircleEpochKeyRequest(circleId, epoch, hash, requester.rootId, requester.serial, requestedAtMs, ByteArray(16) { 4 }, ByteArray(0)),
        signingDevice::sign,
    )

    @Test
    fun `a member's device asks for the epoch key`() {
        val raw = CircleEpochKeyRequestCodec.encode(request())
        // An encoded request is exactly 195 bytes.
        assertEquals(195, raw.size)
        assertEquals(CircleEpochKeyRequestResult.ALLOWED, validator.validate(manifest, CircleEpochKeyRequestCodec.decode(raw)!!, nowMs = 6_000))
        assertNull(CircleEpochKeyRequestCodec.decode(raw + 0))
    }

    @Test
    fun `each refusal, with the future-skew and age edges`() {
        fun result(value: CircleEpochKeyRequest, nowMs: Long = 6_000) = validator.validate(manifest, value, nowMs)
        // Each call changes a single field, so each expected result names the check it reaches.
        assertEquals(CircleEpochKeyRequestResult.WRONG_CIRCLE, result(request(circleId = CircleId(ByteArray(16)))))
        assertEquals(CircleEpochKeyRequestResult.WRONG_EPOCH, result(request(epoch = 2)))
        assertEquals(CircleEpochKeyRequestResult.BAD_MANIFEST_HASH, result(request(hash = ByteArray(32) { 1 })))
        assertEquals(CircleEpochKeyRequestResult.UNKNOWN_MEMBER, result(request(requester = Person(3))))
        // This request names the member's root but the owner's device serial, so the device is not
        // found under that member.
        val otherDevice = CircleEpochKeyRequest(testCircleId, 1, manifestHash(manifest), member.rootId, owner.serial, 5_000, ByteArray(16), ByteArray(0))
        assertEquals(CircleEpochKeyRequestResult.UNKNOWN_DEVICE, result(otherDevice))
        // The request is well formed but signed by the owner's device instead of the member's, so
        // the signature fails.
        assertEquals(CircleEpochKeyRequestResult.BAD_SIGNATURE, result(request(signingDevice = owner.device)))

        // With now at 6,000, a request may be up to 300,000 ms in the future. 306,000 passes,
        // while 306,001 is EXPIRED.
        assertEquals(CircleEpochKeyRequestResult.ALLOWED, result(request(requestedAtMs = 306_000)))
        assertEquals(CircleEpochKeyRequestResult.EXPIRED, result(request(requestedAtMs = 306_001)))
        // A day is 86,400,000 ms, so the oldest accepted age is 7 days = 604,800,000 ms. At 5,000
        // + 7 days the request still passes, and one ms later it does not.
        assertEquals(CircleEpochKeyRequestResult.ALLOWED, result(request(), nowMs = 5_000 + 7 * day))
        assertEquals(CircleEpochKeyRequestResult.EXPIRED, result(request(), nowMs = 5_001 + 7 * day))
        // A request dated 999, before the manifest's issue time of 1,000, is EXPIRED.
        assertEquals(CircleEpochKeyRequestResult.EXPIRED, result(request(requestedAtMs = 999)))
    }
}
