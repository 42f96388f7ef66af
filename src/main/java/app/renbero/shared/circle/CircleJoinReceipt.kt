/*
 * Holds a join receipt: the circle, three fixed-length hashes, the accepted identity, device, role
 * and time, the authorizing identity and device, and an optional signature, all checked in init.
 * Byte arrays are copied in and each accessor returns a fresh copy, so stored bytes cannot be
 * changed from outside, and the empty-signature case lets the issuer build the unsigned form
 * first.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial

class CircleJoinReceipt(
    val circleId: CircleId,
    inviteHash: ByteArray,
    joinHash: ByteArray,
    nextManifestHash: ByteArray,
    val acceptedRootIdentityId: CircleRootId,
    val acceptedDeviceSerial: DeviceSerial,
    val acceptedRole: CircleRole,
    val acceptedAtMs: Long,
    val authorizerRootIdentityId: CircleRootId,
    val authorizerDeviceSerial: DeviceSerial,
    signature: ByteArray,
) {
    private val inviteHashBytes = inviteHash.copyOf()
    private val joinHashBytes = joinHash.copyOf()
    private val nextManifestHashBytes = nextManifestHash.copyOf()
    private val signatureBytes = signature.copyOf()

    init {
        require(inviteHashBytes.size == CIRCLE_HASH_BYTES)
        require(joinHashBytes.size == CIRCLE_HASH_BYTES)
        require(nextManifestHashBytes.size == CIRCLE_HASH_BYTES)
        // Only ADMIN or MEMBER may be accepted; any other role throws IllegalArgumentException.
        require(acceptedRole == CircleRole.ADMIN || acceptedRole == CircleRole.MEMBER)
        require(acceptedAtMs >= 0)
        // An empty signature marks an unsigned receipt.
        require(signatureBytes.size == 0 || signatureBytes.size == CIRCLE_ED25519_SIGNATURE_BYTES)
    }

    fun copyInviteHash(): ByteArray = inviteHashBytes.copyOf()
    fun copyJoinHash(): ByteArray = joinHashBytes.copyOf()
    fun copyNextManifestHash(): ByteArray = nextManifestHashBytes.copyOf()
    fun copySignature(): ByteArray = signatureBytes.copyOf()
}
