/*
 * Holds a device's join request: the circle and invite hash, the root and device public keys, the
 * requested role and time, a 16-byte challenge and two optional signatures. Each byte array is
 * copied on the way in and on every read, and init enforces exact lengths, so a constructed
 * request always has well-formed fields.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial

class CircleJoinRequest(
    val circleId: CircleId,
    inviteHash: ByteArray,
    rootSigningPublicKey: ByteArray,
    val deviceSerial: DeviceSerial,
    deviceSigningPublicKey: ByteArray,
    deviceNoisePublicKey: ByteArray,
    val requestedRole: CircleRole,
    val requestedAtMs: Long,
    challenge: ByteArray,
    deviceSignature: ByteArray,
    rootSignature: ByteArray,
) {
    private val inviteHashBytes = inviteHash.copyOf()
    private val rootKeyBytes = rootSigningPublicKey.copyOf()
    private val deviceSigningKeyBytes = deviceSigningPublicKey.copyOf()
    private val deviceNoiseKeyBytes = deviceNoisePublicKey.copyOf()
    private val challengeBytes = challenge.copyOf()
    private val deviceSignatureBytes = deviceSignature.copyOf()
    private val rootSignatureBytes = rootSignature.copyOf()

    init {
        require(inviteHashBytes.size == CIRCLE_HASH_BYTES)
        require(rootKeyBytes.size == CIRCLE_ED25519_PUBLIC_KEY_BYTES)
        require(deviceSigningKeyBytes.size == CIRCLE_ED25519_PUBLIC_KEY_BYTES)
        require(deviceNoiseKeyBytes.size == CIRCLE_X25519_PUBLIC_KEY_BYTES)
        // Only ADMIN or MEMBER may be requested; any other role throws IllegalArgumentException.
        require(requestedRole == CircleRole.ADMIN || requestedRole == CircleRole.MEMBER)
        require(requestedAtMs >= 0)
        // The challenge length is a literal 16 here and in CircleJoinRequestCodec, so the two must
        // be changed together.
        require(challengeBytes.size == 16)
        // Empty signatures mark a request that is not yet signed.
        require(deviceSignatureBytes.size == 0 || deviceSignatureBytes.size == CIRCLE_ED25519_SIGNATURE_BYTES)
        // Each signature is checked on its own, so a request may carry a device signature while
        // the root signature is still empty.
        require(rootSignatureBytes.size == 0 || rootSignatureBytes.size == CIRCLE_ED25519_SIGNATURE_BYTES)
    }

    fun copyInviteHash(): ByteArray = inviteHashBytes.copyOf()
    fun copyRootSigningPublicKey(): ByteArray = rootKeyBytes.copyOf()
    fun copyDeviceSigningPublicKey(): ByteArray = deviceSigningKeyBytes.copyOf()
    fun copyDeviceNoisePublicKey(): ByteArray = deviceNoiseKeyBytes.copyOf()
    fun copyChallenge(): ByteArray = challengeBytes.copyOf()
    fun copyDeviceSignature(): ByteArray = deviceSignatureBytes.copyOf()
    fun copyRootSignature(): ByteArray = rootSignatureBytes.copyOf()
}
