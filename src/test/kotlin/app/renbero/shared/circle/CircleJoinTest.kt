/*
 * Tests the Circle join flow from start to end. An admin's device signs an invite bound to the
 * current manifest, and the newcomer answers with a request signed first by its device key and
 * then by its root key. The validator turns a valid request into a proposed member, the owner
 * signs the next manifest with that member added, and the authorizer's device signs a receipt
 * binding invite, request and manifest. The tests check the whole flow, then each refusal at the
 * invite, join and transition steps, including a stored receipt checked against its anchor.
 */
package app.renbero.shared.circle

import app.renbero.shared.TestCrypto
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CircleJoinTest {
    private val owner = Person(1)
    private val admin = Person(2)
    private val member = Person(3)
    private val newcomer = Person(4)
    /**
     * Epoch 1, issued at 1,000, with owner, admin and member.
     */
    private val current = firstManifest(owner, admin, member)
    /**
     * Invites and requests are checked by one validator, and the move to the next manifest by
     * another. Both receive the JDK hash and verify callbacks.
     */
    private val inviteValidator = CircleInviteValidator(TestCrypto::sha256, TestCrypto::verify)
    private val transitionValidator = CircleJoinTransitionValidator(TestCrypto::sha256, TestCrypto::verify)
    /**
     * The invite and the request must carry this same challenge.
     */
    private val challenge = ByteArray(16) { 8 }

    /**
     * Builds an invite bound to the current manifest hash and valid from 2,000 to 62,000. It signs
     * the invite's signing form with signingKey, which defaults to the inviter's device.
     */
    private fun invite(
        inviter: Person = owner,
        role: CircleRole = CircleRole.MEMBER,
        epoch: Long = 1,
        signingKey: TestCrypto.Ed25519Key = inviter.device,
    ): CircleInvite {
        val unsigned = CircleInvite(testCircleId, epoch, manifestHash(current), inviter.rootId, inviter.serial, role, 2_000, 62_000, challenge, ByteArray(0))
        // Appending the signature to the signing bytes and decoding gives the full invite, so the
        // full encoding is the signing form followed by the signature.
        return CircleInviteCodec.decode(
            CircleInviteCodec.encodeForSigning(unsigned) + signingKey.sign(CircleInviteCodec.encodeForSigning(unsigned)),
        )!!
    }

    /**
     * The request refers to the invite by SHA-256 of its encoding, so answering a different invite
     * changes that hash.
     */
    private fun request(
        invite: CircleInvite,
        joiner: Person = newcomer,
        role: CircleRole = CircleRole.MEMBER,
        requestedAtMs: Long = 3_000,
        joinChallenge: ByteArray = challenge,
        rootKey: TestCrypto.Ed25519Key = joiner.root,
        deviceKey: TestCrypto.Ed25519Key = joiner.device,
    ): CircleJoinRequest {
        fun build(deviceSignature: ByteArray, rootSignature: ByteArray) = CircleJoinRequest(
            testCircleId, TestCrypto.sha256(CircleInviteCodec.encode(invite)), joiner.root.publicKey, joiner.serial,
            joiner.device.publicKey, joiner.noiseKey, role, requestedAtMs, joinChallenge, deviceSignature, rootSignature,
        )
        // The device signature is made first, over the form with both signatures empty.
        val deviceSignature = deviceKey.sign(CircleJoinRequestCodec.encodeForDeviceSigning(build(ByteArray(0), ByteArray(0))))
        // The root signature then covers a form that already contains the device signature, so the
        // two must be made in this order.
        val rootSignature = rootKey.sign(CircleJoinRequestCodec.encodeForRootSigning(build(deviceSignature, ByteArray(0))))
        return CircleJoinRequestCodec.decode(CircleJoinRequestCodec.encode(build(deviceSignature, rootSignature)))!!
    }

    /**
     * The receipt binds the hashes of the invite, the request and the next manifest. acceptedAtMs
     * defaults to the manifest's issue time, and tests move it to break that binding.
     */
    private fun receipt(
        invite: CircleInvite,
        request: CircleJoinRequest,
        next: CircleManifest,
        authorizer: Person = owner,
        accepted: Person = newcomer,
        acceptedAtMs: Long = next.issuedAtMs,
        signingKey: TestCrypto.Ed25519Key = authorizer.device,
    ): CircleJoinReceipt = CircleJoinReceiptIssuer.issue(
        CircleJoinReceipt(
            testCircleId, TestCrypto.sha256(CircleInviteCodec.encode(invite)), TestCrypto.sha256(CircleJoinRequestCodec.encode(request)),
            manifestHash(next), accepted.rootId, accepted.serial, request.requestedRole, acceptedAtMs,
            authorizer.rootId, authorizer.serial, ByteArray(0),
        ),
        signingKey::sign,
    ).let { CircleJoinReceiptCodec.decode(CircleJoinReceiptCodec.encode(it))!! }

    /**
     * The next manifest is epoch 2, issued at 4,000 by the owner and linked to current, with the
     * given members added.
     */
    private fun nextWith(vararg added: CircleMember) = signedManifest(2, current, 4_000, owner, current.members + added)

    @Test
    fun `a newcomer joins through invite, request, next manifest and receipt`() {
        val invite = invite()
        assertEquals(CircleInviteResult.ALLOWED, inviteValidator.validateInvite(current, invite, nowMs = 2_500))
        val request = request(invite)
        // The proposed member joins at epoch 2, the epoch after current.
        val proposed = inviteValidator.proposedMember(current, invite, request, nowMs = 4_000)!!
        assertEquals(2L, proposed.joinedEpoch)
        val next = nextWith(proposed)
        val receipt = receipt(invite, request, next)
        // At 4,000 the invite, the request, the receipt and the next manifest all agree, so the
        // transition is allowed. The stored anchor check gives the same result from the manifests
        // and receipt alone.
        assertEquals(CircleJoinTransitionResult.ALLOWED, transitionValidator.validate(current, invite, request, receipt, next, nowMs = 4_000))
        assertEquals(CircleJoinTransitionResult.ALLOWED, transitionValidator.validateStoredAnchor(current, next, receipt))
        // The chain knows only the owner's root key, which signed both manifests. run returns the
        // result of applying next.
        assertEquals(CircleApplyResult.ALLOWED, manifestChain(owner).run { apply(current); apply(next) })
    }

    @Test
    fun `invites are refused for the wrong epoch, time, inviter, role, device or signature`() {
        fun result(value: CircleInvite, nowMs: Long = 2_500) = inviteValidator.validateInvite(current, value, nowMs)
        // Epoch 2 does not match current, so WRONG_EPOCH.
        assertEquals(CircleInviteResult.WRONG_EPOCH, result(invite(epoch = 2)))
        // 62,001 is past the invite's end at 62,000, so EXPIRED.
        assertEquals(CircleInviteResult.EXPIRED, result(invite(), nowMs = 62_001))
        // A plain member cannot invite. An admin cannot invite another admin but can invite a
        // member.
        assertEquals(CircleInviteResult.INVITER_NOT_ADMIN, result(invite(inviter = member)))
        assertEquals(CircleInviteResult.ROLE_NOT_ALLOWED, result(invite(inviter = admin, role = CircleRole.ADMIN)))
        assertEquals(CircleInviteResult.ALLOWED, result(invite(inviter = admin)))
        // This invite names the owner's root with the admin's device serial, which the owner does
        // not have.
        val foreignDevice = CircleInvite(testCircleId, 1, manifestHash(current), owner.rootId, admin.serial, CircleRole.MEMBER, 2_000, 62_000, challenge, ByteArray(64))
        assertEquals(CircleInviteResult.UNKNOWN_DEVICE, result(foreignDevice))
        // Signing with the owner's root key instead of the device key gives BAD_SIGNATURE.
        assertEquals(CircleInviteResult.BAD_SIGNATURE, result(invite(signingKey = owner.root)))
    }

    @Test
    fun `join requests are refused when they do not answer the invite`() {
        val invite = invite()
        fun result(value: CircleJoinRequest) = inviteValidator.validateJoin(current, invite, value, nowMs = 4_000)
        // The request answers a different invite, issued by the admin, so its invite hash does not
        // match.
        assertEquals(CircleJoinResult.BAD_INVITE, result(request(invite(inviter = admin))))
        // 1,999 is before the invite's issue time of 2,000.
        assertEquals(CircleJoinResult.EXPIRED, result(request(invite, requestedAtMs = 1_999)))
        assertEquals(CircleJoinResult.WRONG_ROLE, result(request(invite, role = CircleRole.ADMIN)))
        assertEquals(CircleJoinResult.BAD_CHALLENGE, result(request(invite, joinChallenge = ByteArray(16))))
        // Asking for a role other than the invite's, giving a different challenge, or joining as
        // an existing member are each refused.
        assertEquals(CircleJoinResult.DUPLICATE_MEMBER, result(request(invite, joiner = member)))
        // Swapping the device key and the root key breaks the device signature and the root
        // signature in turn.
        assertEquals(CircleJoinResult.BAD_DEVICE_SIGNATURE, result(request(invite, deviceKey = newcomer.root)))
        assertEquals(CircleJoinResult.BAD_ROOT_SIGNATURE, result(request(invite, rootKey = newcomer.device)))
        // proposedMember returns null for a request that validateJoin refuses.
        assertNull(inviteValidator.proposedMember(current, invite, request(invite, role = CircleRole.ADMIN), nowMs = 4_000))
    }

    @Test
    fun `transitions are refused for a bad join, binding, membership, signer or signature`() {
        val invite = invite()
        val request = request(invite)
        val proposed = inviteValidator.proposedMember(current, invite, request, nowMs = 4_000)!!
        val next = nextWith(proposed)
        fun result(receipt: CircleJoinReceipt, manifest: CircleManifest = next, joinRequest: CircleJoinRequest = request) =
            transitionValidator.validate(current, invite, joinRequest, receipt, manifest, nowMs = 4_000)
        val good = receipt(invite, request, next)
        // The join request itself is invalid because its challenge differs, so the result is
        // BAD_JOIN before the receipt is looked at.
        assertEquals(CircleJoinTransitionResult.BAD_JOIN, result(good, joinRequest = request(invite, joinChallenge = ByteArray(16))))
        // acceptedAtMs 3,500 differs from the next manifest's issue time of 4,000, which breaks
        // the receipt binding.
        assertEquals(CircleJoinTransitionResult.BAD_RECEIPT_BINDING, result(receipt(invite, request, next, acceptedAtMs = 3_500)))
        // A second added member, Person 5, makes the membership change more than the single
        // proposed join.
        val crowded = nextWith(proposed, Person(5).member(CircleRole.MEMBER, 2))
        assertEquals(CircleJoinTransitionResult.UNEXPECTED_MEMBERSHIP_CHANGE, result(receipt(invite, request, crowded), crowded))
        // A plain member cannot authorize a join.
        assertEquals(CircleJoinTransitionResult.UNAUTHORIZED_SIGNER, result(receipt(invite, request, next, authorizer = member)))
        // The receipt names the owner as authorizer but is signed with the admin's device, so the
        // signature fails.
        assertEquals(CircleJoinTransitionResult.BAD_RECEIPT_SIGNATURE, result(receipt(invite, request, next, signingKey = admin.device)))
        // The stored anchor check alone also catches the 3,500 versus 4,000 binding mismatch.
        assertEquals(
            CircleJoinTransitionResult.BAD_RECEIPT_BINDING,
            transitionValidator.validateStoredAnchor(current, next, receipt(invite, request, next, acceptedAtMs = 3_500)),
        )
        // The stored receipt names a member already in the circle, while an admin is the one added.
        val adminAdded = nextWith(newcomer.member(CircleRole.ADMIN, 2))
        // This receipt names the admin as authorizer and an existing member as the one accepted,
        // while the manifest adds the newcomer as an admin at epoch 2, so the change does not
        // match the receipt.
        assertEquals(
            CircleJoinTransitionResult.UNEXPECTED_MEMBERSHIP_CHANGE,
            transitionValidator.validateStoredAnchor(current, adminAdded, receipt(invite, request, adminAdded, authorizer = admin, accepted = member)),
        )
    }
}
