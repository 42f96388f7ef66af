/*
 * Decides whether a next manifest may follow a previous one, returning the first violation found.
 * Three checks apply regardless of signer: a continuing member must keep its joined epoch, a
 * device serial kept by a member must keep both keys, and no serial may move to a different
 * member. The signer must be a member of the previous manifest. An OWNER may then make any other
 * change. An ADMIN may only add or remove MEMBER-role members and may not change any role.
 */
package app.renbero.shared.circle

object CircleManifestTransitionPolicy {
    fun validate(
        previous: CircleManifest,
        next: CircleManifest
    ): CircleManifestTransitionResult {
        previous.members.forEach { oldMember ->
            val newMember = next.member(oldMember.rootIdentityId) ?: return@forEach
            if (newMember.joinedEpoch != oldMember.joinedEpoch) {
                return CircleManifestTransitionResult.HISTORY_REWRITE
            }
            oldMember.devices.forEach { oldDevice ->
                val newDevice = newMember.devices.firstOrNull { it.serial == oldDevice.serial }
                    ?: return@forEach
                if (!oldDevice.copySigningPublicKey().contentEquals(newDevice.copySigningPublicKey()) ||
                    !oldDevice.copyNoisePublicKey().contentEquals(newDevice.copyNoisePublicKey())
                ) {
                    return CircleManifestTransitionResult.DEVICE_KEY_SUBSTITUTION
                }
            }
        }

        val previousDeviceOwners = previous.members
            .flatMap { member -> member.devices.map { it.serial to member.rootIdentityId } }
            .toMap()
        next.members.forEach { member ->
            member.devices.forEach { device ->
                val previousOwner = previousDeviceOwners[device.serial]
                // Serials new to the circle have no previous owner and pass this check.
                if (previousOwner != null && previousOwner != member.rootIdentityId) {
                    return CircleManifestTransitionResult.DEVICE_KEY_SUBSTITUTION
                }
            }
        }

        // The signer is looked up in previous, so someone added in this same manifest cannot
        // authorise it.
        val signer = previous.member(next.signerRootIdentityId)
            ?: return CircleManifestTransitionResult.ADMIN_ROLE_VIOLATION
        // Owners skip the role checks below, but not the history and device checks above.
        if (signer.role == CircleRole.OWNER) return CircleManifestTransitionResult.ALLOWED
        if (signer.role != CircleRole.ADMIN) {
            return CircleManifestTransitionResult.ADMIN_ROLE_VIOLATION
        }

        previous.members.forEach { oldMember ->
            val newMember = next.member(oldMember.rootIdentityId)
            if (newMember == null) {
                // For example, an admin removing another ADMIN or the OWNER fails here, while
                // removing a MEMBER passes.
                if (oldMember.role != CircleRole.MEMBER) {
                    return CircleManifestTransitionResult.ADMIN_ROLE_VIOLATION
                }
                return@forEach
            }
            if (newMember.role != oldMember.role) {
                return CircleManifestTransitionResult.ADMIN_ROLE_VIOLATION
            }
        }

        val addsPrivilegedMember = next.members.any { newMember ->
            previous.member(newMember.rootIdentityId) == null && newMember.role != CircleRole.MEMBER
        }
        if (addsPrivilegedMember) {
            return CircleManifestTransitionResult.ADMIN_ROLE_VIOLATION
        }

        return CircleManifestTransitionResult.ALLOWED
    }
}
