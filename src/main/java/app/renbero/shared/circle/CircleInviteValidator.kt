/*
 * Checks invites and join requests against a manifest. The hash and signature verifier are passed
 * in as functions. validateJoin runs validateInvite first, and proposedMember runs validateJoin
 * first. Each call recomputes everything from its arguments and keeps no state. Checks run in a
 * fixed order, and the first failure decides the returned code.
 */
package app.renbero.shared.circle

/** Pure validation for invite creation and later join-review state. */
class CircleInviteValidator(
    private val hash: (ByteArray) -> ByteArray,
    private val verifySignature: (ByteArray, ByteArray, ByteArray) -> Boolean,
) {
    /**
     * The signature is checked last, so the cheaper structural checks can reject an invite before
     * any verification is done.
     */
    fun validateInvite(manifest: CircleManifest, invite: CircleInvite, nowMs: Long): CircleInviteResult {
        if (invite.circleId != manifest.circleId) return CircleInviteResult.WRONG_CIRCLE
        if (invite.epoch != manifest.epoch) return CircleInviteResult.WRONG_EPOCH
        // The invite must name the exact manifest. Its hash is compared with the hash of the
        // manifest's canonical encoding.
        if (!invite.copyManifestHash().contentEquals(hash(CircleManifestCodec.encode(manifest))))
            return CircleInviteResult.BAD_MANIFEST_HASH
        // Both ends are inclusive: a nowMs equal to expiresAtMs is still valid.
        if (nowMs !in invite.issuedAtMs..invite.expiresAtMs) return CircleInviteResult.EXPIRED
        // An inviter who is not a member at all is reported the same way as a member without admin
        // rights.
        val inviter = manifest.member(invite.inviterRootIdentityId)
            ?: return CircleInviteResult.INVITER_NOT_ADMIN
        if (inviter.role !in setOf(CircleRole.OWNER, CircleRole.ADMIN))
            return CircleInviteResult.INVITER_NOT_ADMIN
        // An ADMIN may offer only MEMBER, while an OWNER may offer ADMIN or MEMBER.
        if (inviter.role == CircleRole.ADMIN && invite.offeredRole != CircleRole.MEMBER)
            return CircleInviteResult.ROLE_NOT_ALLOWED
        val device = inviter.devices.firstOrNull { it.serial == invite.inviterDeviceSerial }
            ?: return CircleInviteResult.UNKNOWN_DEVICE
        // The signing key is taken from the manifest's record for the named device, not from the
        // invite itself.
        return if (verifySignature(
                device.copySigningPublicKey(),
                CircleInviteCodec.encodeForSigning(invite),
                invite.copySignature(),
            )
        ) CircleInviteResult.ALLOWED else CircleInviteResult.BAD_SIGNATURE
    }

    fun validateJoin(
        manifest: CircleManifest,
        invite: CircleInvite,
        request: CircleJoinRequest,
        nowMs: Long,
    ): CircleJoinResult {
        // Every invite failure is collapsed into a single BAD_INVITE code.
        if (validateInvite(manifest, invite, nowMs) != CircleInviteResult.ALLOWED) {
            return CircleJoinResult.BAD_INVITE
        }
        // The request is tied to the signed invite, including its signature, by hashing the full
        // encoding.
        if (!request.copyInviteHash().contentEquals(hash(CircleInviteCodec.encode(invite))) ||
            request.circleId != invite.circleId
        ) return CircleJoinResult.BAD_INVITE
        // The request time must fall inside the invite window. The current time may not be past
        // expiry.
        if (request.requestedAtMs !in invite.issuedAtMs..invite.expiresAtMs ||
            nowMs > invite.expiresAtMs
        ) return CircleJoinResult.EXPIRED
        if (request.requestedRole != invite.offeredRole) return CircleJoinResult.WRONG_ROLE
        if (!request.copyChallenge().contentEquals(invite.copyChallenge())) {
            return CircleJoinResult.BAD_CHALLENGE
        }
        // The joiner's root id is the hash of their root public key. The check below rejects a
        // hash whose length does not fit a root id.
        val rootBytes = hash(request.copyRootSigningPublicKey())
        if (rootBytes.size != CIRCLE_ROOT_ID_BYTES) {
            return CircleJoinResult.ROOT_ID_MISMATCH
        }
        val rootId = CircleRootId(rootBytes)
        if (manifest.member(rootId) != null) return CircleJoinResult.DUPLICATE_MEMBER
        // This checks that the member count has not reached CIRCLE_MAX_MEMBERS before the new
        // member is added.
        if (manifest.members.size >= CIRCLE_MAX_MEMBERS) {
            return CircleJoinResult.CIRCLE_FULL
        }
        // A device serial must be unique across every device of every member.
        if (manifest.members.any { member -> member.devices.any { it.serial == request.deviceSerial } }) {
            return CircleJoinResult.DUPLICATE_DEVICE
        }
        // Two separate signatures are checked: the device key over its signing bytes, then the
        // root key over its own.
        if (!verifySignature(
                request.copyDeviceSigningPublicKey(),
                CircleJoinRequestCodec.encodeForDeviceSigning(request),
                request.copyDeviceSignature(),
            )
        ) return CircleJoinResult.BAD_DEVICE_SIGNATURE
        if (!verifySignature(
                request.copyRootSigningPublicKey(),
                CircleJoinRequestCodec.encodeForRootSigning(request),
                request.copyRootSignature(),
            )
        ) return CircleJoinResult.BAD_ROOT_SIGNATURE
        return CircleJoinResult.ALLOWED
    }

    /** Builds the proposed member for epoch N+1 when the join is allowed. */
    fun proposedMember(
        manifest: CircleManifest,
        invite: CircleInvite,
        request: CircleJoinRequest,
        nowMs: Long,
    ): CircleMember? {
        // The whole validation is repeated, so this returns a member only for an ALLOWED join. The
        // member has one device built from the request's keys.
        if (validateJoin(manifest, invite, request, nowMs) != CircleJoinResult.ALLOWED) return null
        return CircleMember(
            CircleRootId(hash(request.copyRootSigningPublicKey())),
            request.requestedRole,
            manifest.epoch + 1,
            listOf(
                CircleDevice(
                    request.deviceSerial,
                    request.copyDeviceSigningPublicKey(),
                    request.copyDeviceNoisePublicKey(),
                ),
            ),
        )
    }
}
