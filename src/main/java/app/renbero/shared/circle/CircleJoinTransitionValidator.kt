/*
 * Decides whether a next circle manifest is a valid one-member join on top of a previous manifest,
 * backed by a signed join receipt. Live joins go through validate: invite check, then the proposed
 * member is derived, then structure, receipt binding and finally the authorizer's signature.
 * validateStoredAnchor rechecks a stored transition without invite, request or clock, taking the
 * new member from next. Hashing and signature verification are injected, and each check returns
 * its first failure.
 */
package app.renbero.shared.circle

class CircleJoinTransitionValidator(
    private val hash: (ByteArray) -> ByteArray,
    private val verifySignature: (ByteArray, ByteArray, ByteArray) -> Boolean,
) {
    /**
     * Shares the injected hash and verifier, so invite checks and transition checks hash the same
     * encodings.
     */
    private val inviteValidator = CircleInviteValidator(hash, verifySignature)

    fun validate(
        current: CircleManifest,
        invite: CircleInvite,
        request: CircleJoinRequest,
        receipt: CircleJoinReceipt,
        next: CircleManifest,
        nowMs: Long,
    ): CircleJoinTransitionResult {
        // Any specific invite failure is collapsed into BAD_JOIN here.
        if (inviteValidator.validateJoin(current, invite, request, nowMs) != CircleJoinResult.ALLOWED) {
            return CircleJoinTransitionResult.BAD_JOIN
        }
        // A null proposed member is reported as BAD_JOIN too.
        val proposed = inviteValidator.proposedMember(current, invite, request, nowMs)
            ?: return CircleJoinTransitionResult.BAD_JOIN

        validateStructure(current, next, proposed).let {
            if (it != CircleJoinTransitionResult.ALLOWED) return it
        }
        // The receipt must commit by hash to the exact invite, request and next manifest encodings
        // and name the proposed member's identity, single device and role. Its accept time must
        // equal next.issuedAtMs and lie between the request time and the invite expiry, and not
        // after nowMs. Example: requestedAtMs 1000, expiresAtMs 5000, nowMs 3000 accepts
        // acceptedAtMs 2000 but rejects 4000.
        if (receipt.circleId != current.circleId ||
            !receipt.copyInviteHash().contentEquals(hash(CircleInviteCodec.encode(invite))) ||
            !receipt.copyJoinHash().contentEquals(hash(CircleJoinRequestCodec.encode(request))) ||
            !receipt.copyNextManifestHash().contentEquals(hash(CircleManifestCodec.encode(next))) ||
            receipt.acceptedRootIdentityId != proposed.rootIdentityId ||
            receipt.acceptedDeviceSerial != proposed.devices.single().serial ||
            receipt.acceptedRole != proposed.role ||
            receipt.acceptedAtMs != next.issuedAtMs ||
            request.requestedAtMs > receipt.acceptedAtMs ||
            receipt.acceptedAtMs > invite.expiresAtMs ||
            nowMs < receipt.acceptedAtMs
        ) {
            return CircleJoinTransitionResult.BAD_RECEIPT_BINDING
        }
        // The authorizer is resolved in the pre-join manifest, so a member cannot authorize their
        // own admission.
        return validateAuthorizer(current, receipt)
    }

    fun validateStoredAnchor(
        previous: CircleManifest,
        next: CircleManifest,
        receipt: CircleJoinReceipt,
    ): CircleJoinTransitionResult {
        // Without an invite to derive from, the added member is identified through the receipt's
        // accepted identity in next.
        val accepted = next.member(receipt.acceptedRootIdentityId)
            ?: return CircleJoinTransitionResult.UNEXPECTED_MEMBERSHIP_CHANGE
        // Guards the single() calls below, which would throw for zero or several devices. The
        // accepted member must also be the one added, not a member already in previous.
        if (accepted.devices.size != 1 || previous.member(accepted.rootIdentityId) != null) {
            return CircleJoinTransitionResult.UNEXPECTED_MEMBERSHIP_CHANGE
        }
        validateStructure(previous, next, accepted).let {
            if (it != CircleJoinTransitionResult.ALLOWED) return it
        }
        // Only circle, next-manifest hash, device, role and time are rebound here; identity
        // already matched through the lookup, and no invite, request or clock window is available.
        if (receipt.circleId != previous.circleId ||
            !receipt.copyNextManifestHash().contentEquals(hash(CircleManifestCodec.encode(next))) ||
            receipt.acceptedDeviceSerial != accepted.devices.single().serial ||
            receipt.acceptedRole != accepted.role ||
            receipt.acceptedAtMs != next.issuedAtMs
        ) {
            return CircleJoinTransitionResult.BAD_RECEIPT_BINDING
        }
        return validateAuthorizer(previous, receipt)
    }

    /**
     * Confirms next directly extends current: same circle, epoch plus one, hash link, no time
     * rollback, and membership grown by exactly the proposed member.
     */
    private fun validateStructure(
        current: CircleManifest,
        next: CircleManifest,
        proposed: CircleMember,
    ): CircleJoinTransitionResult {
        if (next.circleId != current.circleId) return CircleJoinTransitionResult.WRONG_CIRCLE
        // Example: a current epoch of 7 only admits a next epoch of 8.
        if (next.epoch != current.epoch + 1L) return CircleJoinTransitionResult.WRONG_EPOCH
        if (!next.copyPreviousManifestHash().contentEquals(hash(CircleManifestCodec.encode(current)))) {
            return CircleJoinTransitionResult.BAD_PREVIOUS_HASH
        }
        // Equal timestamps pass; only going backwards fails.
        if (next.issuedAtMs < current.issuedAtMs) return CircleJoinTransitionResult.TIME_ROLLBACK
        // Only the signature length is checked; no code in this class verifies the manifest
        // signature itself.
        if (next.copySignature().size != CIRCLE_ED25519_SIGNATURE_BYTES) return CircleJoinTransitionResult.UNEXPECTED_MEMBERSHIP_CHANGE
        // With the size exactly one larger and every old member present unchanged, next holds
        // exactly one extra entry. Example: 3 members must become 4, with the original 3
        // identical.
        if (next.members.size != current.members.size + 1 ||
            current.members.any { old -> next.member(old.rootIdentityId)?.sameMember(old) != true }
        ) {
            return CircleJoinTransitionResult.UNEXPECTED_MEMBERSHIP_CHANGE
        }
        // That one extra entry must match the proposed member exactly.
        return if (next.member(proposed.rootIdentityId)?.sameMember(proposed) == true) {
            CircleJoinTransitionResult.ALLOWED
        } else {
            CircleJoinTransitionResult.UNEXPECTED_MEMBERSHIP_CHANGE
        }
    }

    private fun validateAuthorizer(
        previous: CircleManifest,
        receipt: CircleJoinReceipt,
    ): CircleJoinTransitionResult {
        val authorizer = previous.member(receipt.authorizerRootIdentityId)
            ?: return CircleJoinTransitionResult.UNAUTHORIZED_SIGNER
        // Owners and admins may admit members, but only an owner may admit an admin.
        if (authorizer.role !in setOf(CircleRole.OWNER, CircleRole.ADMIN) ||
            (receipt.acceptedRole == CircleRole.ADMIN && authorizer.role != CircleRole.OWNER)
        ) {
            return CircleJoinTransitionResult.UNAUTHORIZED_SIGNER
        }
        val key = authorizer.devices
            .firstOrNull { it.serial == receipt.authorizerDeviceSerial }
            ?.copySigningPublicKey()
            ?: return CircleJoinTransitionResult.UNAUTHORIZED_SIGNER
        // Verification uses the signing encoding of the receipt with the authorizer device's
        // public key.
        return if (verifySignature(key, CircleJoinReceiptCodec.encodeForSigning(receipt), receipt.copySignature())) {
            CircleJoinTransitionResult.ALLOWED
        } else {
            CircleJoinTransitionResult.BAD_RECEIPT_SIGNATURE
        }
    }

    /**
     * Keys are compared by content, and devices are paired by position, so a reordered device list
     * counts as a different member.
     */
    private fun CircleMember.sameMember(other: CircleMember): Boolean =
        rootIdentityId == other.rootIdentityId &&
            role == other.role &&
            joinedEpoch == other.joinedEpoch &&
            devices.size == other.devices.size &&
            devices.zip(other.devices).all { (left, right) ->
                left.serial == right.serial &&
                    left.copySigningPublicKey().contentEquals(right.copySigningPublicKey()) &&
                    left.copyNoisePublicKey().contentEquals(right.copyNoisePublicKey())
            }
}
