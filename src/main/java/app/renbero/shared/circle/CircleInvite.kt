/*
 * Holds one invite, with its size and time limits checked at construction. The byte-array fields
 * are copied in and copied out, so nobody can change them after the checks. An empty signature is
 * allowed, which lets an unsigned invite be built and encoded for signing before the real
 * signature is attached.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial

/** Canonical invite signed by an Owner/Admin device within the current Circle epoch. */
class CircleInvite(
    val circleId: CircleId,
    val epoch: Long,
    manifestHash: ByteArray,
    val inviterRootIdentityId: CircleRootId,
    val inviterDeviceSerial: DeviceSerial,
    val offeredRole: CircleRole,
    val issuedAtMs: Long,
    val expiresAtMs: Long,
    challenge: ByteArray,
    signature: ByteArray,
) {
    private val manifestHashBytes = manifestHash.copyOf()
    private val challengeBytes = challenge.copyOf()
    private val signatureBytes = signature.copyOf()

    init {
        require(epoch >= 1 && issuedAtMs >= 0 && expiresAtMs >= issuedAtMs)
        // An invite may last at most 15 minutes (900000 ms). For example, issuedAtMs 1000 allows
        // expiresAtMs up to 901000.
        require(expiresAtMs - issuedAtMs <= 15L * 60L * 1000L)
        require(manifestHashBytes.size == CIRCLE_HASH_BYTES)
        // OWNER can never be offered through an invite.
        require(offeredRole == CircleRole.ADMIN || offeredRole == CircleRole.MEMBER)
        require(challengeBytes.size == 16)
        require(signatureBytes.isEmpty() || signatureBytes.size == CIRCLE_ED25519_SIGNATURE_BYTES)
    }

    fun copyManifestHash(): ByteArray = manifestHashBytes.copyOf()
    fun copyChallenge(): ByteArray = challengeBytes.copyOf()
    fun copySignature(): ByteArray = signatureBytes.copyOf()
}
