/*
 * Exercises a circle's manifest chain: a signed epoch-1 manifest is accepted, later manifests must
 * extend it by hash, and epoch-key envelopes are checked against the accepted manifests. Helpers
 * build manifests signed by one of four Person values and chained to `first`. Every chain test
 * starts from acceptedFirst, so epoch 1 is always in place before anything else is applied.
 * Refusal cases assert both the result code and that the current epoch stays at 1, and the
 * transition policy is also called directly, without a chain.
 */
package app.renbero.shared.circle

import app.renbero.shared.TestCrypto
import app.renbero.shared.trust.DeviceSerial
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CircleManifestChainTest {
    private val owner = Person(1)
    private val admin = Person(2)
    private val member = Person(3)
    private val stranger = Person(4)
    private val first = firstManifest(owner, admin, member)

    /**
     * Builds an epoch-2 manifest whose previous hash points at first; only the signer, issue time
     * and member list vary between cases.
     */
    private fun next(signer: Person = owner, issuedAtMs: Long = 2_000, vararg members: CircleMember) =
        signedManifest(2, first, issuedAtMs, signer, members.toList())

    /**
     * Returns a fresh chain that has taken first and fails the test at once if epoch 1 is refused,
     * so later assertions never run against an empty chain.
     */
    private fun acceptedFirst() = manifestChain(owner, admin, member).also { assertEquals(CircleApplyResult.ALLOWED, it.apply(first)) }

    @Test
    fun `manifests of epochs 1 and 2 are accepted in turn`() {
        val chain = acceptedFirst()
        // Admin, not owner, signs this transition: member is dropped and stranger joins as MEMBER
        // with 2 in the numeric field.
        val second = next(admin, 2_000, owner.member(CircleRole.OWNER), admin.member(CircleRole.ADMIN), stranger.member(CircleRole.MEMBER, 2))
        // Applying the decoded copy rather than second checks that encode and decode keep every
        // field the signature and hash checks read.
        assertEquals(CircleApplyResult.ALLOWED, chain.apply(CircleManifestCodec.decode(CircleManifestCodec.encode(second))!!))
        assertEquals(2L, chain.currentEpoch())
        // A removed member keeps the epoch it was in but not the new one; stranger gets epoch 2
        // only, because no epoch 3 exists yet.
        assertTrue(chain.canReceiveEpoch(member.rootId, member.serial, 1))
        assertFalse(chain.canReceiveEpoch(member.rootId, member.serial, 2))
        assertTrue(chain.canReceiveEpoch(stranger.rootId, stranger.serial, 2))
        assertFalse(chain.canReceiveEpoch(stranger.rootId, stranger.serial, 3))
    }

    @Test
    fun `each realistic mistake is refused and leaves the chain as it was`() {
        val chain = acceptedFirst()
        // The unchanged epoch-1 membership, reused so each refused manifest below differs from a
        // valid one in a single respect.
        val everyone = arrayOf(owner.member(CircleRole.OWNER), admin.member(CircleRole.ADMIN), member.member(CircleRole.MEMBER))
        // Keeps member's serial and noise key but swaps in stranger's device public key.
        val substituted = CircleMember(member.rootId, CircleRole.MEMBER, 1, listOf(CircleDevice(member.serial, stranger.device.publicKey, member.noiseKey)))
        // Signed by admin's root over the signing form while still naming owner as signer, so the
        // signature cannot verify under the named key.
        val forged = next(owner, 2_000, *everyone).let {
            CircleManifest(it.circleId, 2, it.copyPreviousManifestHash(), 2_000, owner.rootId, it.members, admin.root.sign(CircleManifestCodec.encodeForSigning(it)))
        }
        // Enum keys are distinct, so no case overwrites another. Every manifest goes to the same
        // chain in turn, which works only because a refusal leaves it unchanged. Epoch 3 skips a
        // step, the previous hash points at an epoch-2 manifest instead of first, 999 ms counts as
        // earlier than epoch 1, and admin is re-listed with 2 in its numeric field.
        mapOf(
            CircleApplyResult.UNKNOWN_SIGNER to signedManifest(2, first, 2_000, stranger, listOf(stranger.member(CircleRole.OWNER))),
            CircleApplyResult.BAD_SIGNATURE to forged,
            CircleApplyResult.WRONG_CIRCLE to signedManifest(2, first, 2_000, owner, everyone.toList(), CircleId(ByteArray(16))),
            CircleApplyResult.WRONG_EPOCH to signedManifest(3, first, 2_000, owner, everyone.toList()),
            CircleApplyResult.BAD_PREVIOUS_HASH to signedManifest(2, next(owner, 2_000, *everyone), 2_000, owner, everyone.toList()),
            CircleApplyResult.SIGNER_NOT_ADMIN to next(member, 2_000, owner.member(CircleRole.OWNER), member.member(CircleRole.ADMIN)),
            CircleApplyResult.TIME_ROLLBACK to next(owner, 999, *everyone),
            CircleApplyResult.HISTORY_REWRITE to next(owner, 2_000, owner.member(CircleRole.OWNER), admin.member(CircleRole.ADMIN, 2)),
            CircleApplyResult.DEVICE_KEY_SUBSTITUTION to next(owner, 2_000, owner.member(CircleRole.OWNER), substituted),
            CircleApplyResult.ADMIN_ROLE_VIOLATION to next(admin, 2_000, owner.member(CircleRole.OWNER), admin.member(CircleRole.ADMIN), member.member(CircleRole.ADMIN)),
        ).forEach { (expected, manifest) ->
            assertEquals(expected, chain.apply(manifest), expected.name)
            // Checked after every case, not only at the end, so a refusal that still advanced the
            // chain is caught at the case that caused it.
            assertEquals(1L, chain.currentEpoch())
        }
        // After all ten refusals no epoch 2 exists, so even the owner cannot receive it.
        assertFalse(chain.canReceiveEpoch(owner.rootId, owner.serial, 2))
    }

    @Test
    fun `the transition policy keeps serials with their root and limits admins`() {
        // Stranger's root claims member's serial together with member's own keys, so only the root
        // binding differs.
        val moved = CircleMember(stranger.rootId, CircleRole.MEMBER, 2, listOf(CircleDevice(member.serial, member.device.publicKey, member.noiseKey)))
        // validate compares first with the proposed manifest without any chain; moving a serial to
        // another root counts as key substitution.
        assertEquals(
            CircleManifestTransitionResult.DEVICE_KEY_SUBSTITUTION,
            CircleManifestTransitionPolicy.validate(first, next(owner, 2_000, owner.member(CircleRole.OWNER), moved)),
        )
        // An admin adding a new ADMIN is refused even though the signer is itself an admin.
        assertEquals(
            CircleManifestTransitionResult.ADMIN_ROLE_VIOLATION,
            CircleManifestTransitionPolicy.validate(
                first,
                next(admin, 2_000, owner.member(CircleRole.OWNER), admin.member(CircleRole.ADMIN), member.member(CircleRole.MEMBER), stranger.member(CircleRole.ADMIN, 2)),
            ),
        )
        // Dropping member is within an admin's rights, so the same signer is allowed when no admin
        // is added.
        assertEquals(
            CircleManifestTransitionResult.ALLOWED,
            CircleManifestTransitionPolicy.validate(first, next(admin, 2_000, owner.member(CircleRole.OWNER), admin.member(CircleRole.ADMIN))),
        )
    }

    @Test
    fun `an epoch-key envelope is issued, crosses the wire and is validated`() {
        val chain = acceptedFirst()
        // Each parameter defaults to a valid value, so every call below breaks one property; the
        // envelope starts with an empty signature and issue signs it with the signer's root key.
        fun envelope(
            epoch: Long = 1,
            hash: ByteArray = manifestHash(first),
            signer: Person = owner,
            recipient: DeviceSerial = member.serial,
        ) = CircleEpochKeyEnvelopeIssuer.issue(
            CircleEpochKeyEnvelope(testCircleId, epoch, recipient, hash, signer.rootId, ByteArray(48) { 7 }, ByteArray(0)),
            signer.root::sign,
        )
        val raw = CircleEpochKeyEnvelopeCodec.encode(envelope())
        // Pins the wire size of one envelope carrying a 48-byte key.
        assertEquals(221, raw.size)
        assertEquals(CircleEnvelopeResult.ALLOWED, chain.validateEnvelope(CircleEpochKeyEnvelopeCodec.decode(raw)!!))

        // Epoch 2 was never applied, so the chain has no manifest for it.
        assertEquals(CircleEnvelopeResult.UNKNOWN_EPOCH, chain.validateEnvelope(envelope(epoch = 2)))
        // A 32-byte hash that differs from first's manifest hash.
        assertEquals(CircleEnvelopeResult.BAD_MANIFEST_HASH, chain.validateEnvelope(envelope(hash = ByteArray(32))))
        // member holds no admin role, so its signature does not authorise a key.
        assertEquals(CircleEnvelopeResult.SIGNER_NOT_ADMIN, chain.validateEnvelope(envelope(signer = member)))
        // stranger's serial is not in epoch 1.
        assertEquals(CircleEnvelopeResult.RECIPIENT_NOT_MEMBER, chain.validateEnvelope(envelope(recipient = stranger.serial)))
        // Copies a validly signed envelope but changes the 48 key bytes from 7 to 8 and keeps the
        // old signature.
        val tampered = envelope().let {
            CircleEpochKeyEnvelope(it.circleId, 1, it.recipientDeviceSerial, it.copyManifestHash(), it.signerRootIdentityId, ByteArray(48) { 8 }, it.copySignature())
        }
        assertEquals(CircleEnvelopeResult.BAD_SIGNATURE, chain.validateEnvelope(tampered))
    }
}
