/*
 * Holds one signed epoch of a Circle's membership and makes the constructor reject any layout that
 * breaks the membership rules. The caller's byte arrays and member list are copied on
 * construction, and copies are handed out again, so later changes on either side leave the
 * manifest unchanged. Byte-array helpers below order root ids, so the member list has a canonical
 * order, and compare device serials by content.
 */
package app.renbero.shared.circle

/** Signed source of truth for membership in one Circle at one epoch. */
class CircleManifest(
    val circleId: CircleId,
    val epoch: Long,
    previousManifestHash: ByteArray,
    val issuedAtMs: Long,
    val signerRootIdentityId: CircleRootId,
    members: List<CircleMember>,
    signature: ByteArray,
) {
    /**
     * The signature may be empty, meaning unsigned, or exactly 64 bytes; any other length fails
     * the check below.
     */
    private val previousHash = previousManifestHash.copyOf()
    val members: List<CircleMember> = members.toList()
    private val signatureBytes = signature.copyOf()

    init {
        require(epoch >= 1L) { "invalid circle epoch" }
        require(previousHash.size == CIRCLE_HASH_BYTES) { "invalid previous manifest hash" }
        require(issuedAtMs >= 0L) { "invalid manifest time" }
        require(this.members.isNotEmpty()) { "circle must have members" }
        require(this.members.size <= CIRCLE_MAX_MEMBERS) { "too many circle members" }
        require(signatureBytes.isEmpty() || signatureBytes.size == CIRCLE_ED25519_SIGNATURE_BYTES) { "invalid manifest signature" }
        // Epoch 1 must carry an all-zero previous hash, and every later epoch must carry at least
        // one non-zero byte, so only the first manifest can appear unlinked.
        require(if (epoch == 1L) previousHash.all { it == 0.toByte() } else previousHash.any { it != 0.toByte() }) {
            "invalid previous manifest link"
        }
        val rootIds = this.members.map { it.rootIdentityId.copyBytes() }
        // Strict ordering also rules out two members with the same root id, because equal
        // neighbours compare as 0.
        require(isStrictlySorted(rootIds)) { "members must be canonical" }
        require(this.members.all { it.joinedEpoch <= epoch }) { "member joins after manifest epoch" }
        val allSerials = this.members.flatMap { member -> member.devices.map { it.serial.copyBytes() } }
        // Serials are compared as hex strings because ByteArray equality is identity, and a serial
        // may appear only once across all members' devices.
        require(allSerials.distinctBy { it.toHex() }.size == allSerials.size) { "duplicate device serial" }
        require(this.members.count { it.role == CircleRole.OWNER } == 1) { "circle requires exactly one owner" }
        require(
            this.members.any { member ->
                member.rootIdentityId == signerRootIdentityId &&
                    member.role in setOf(CircleRole.OWNER, CircleRole.ADMIN)
            },
        ) { "manifest signer must be owner or admin" }
    }

    fun copyPreviousManifestHash(): ByteArray = previousHash.copyOf()
    fun copySignature(): ByteArray = signatureBytes.copyOf()
    fun member(rootIdentityId: CircleRootId): CircleMember? =
        members.firstOrNull { it.rootIdentityId == rootIdentityId }
}

internal const val CIRCLE_ID_BYTES = 16

internal const val CIRCLE_ROOT_ID_BYTES = 32

internal const val CIRCLE_HASH_BYTES = 32

internal const val CIRCLE_MAX_MEMBERS = 20

internal const val CIRCLE_MAX_DEVICES_PER_MEMBER = 5

internal const val CIRCLE_MAX_SEALED_EPOCH_KEY_BYTES = 512

internal const val CIRCLE_UUID_BYTES = 16

internal const val CIRCLE_ED25519_PUBLIC_KEY_BYTES = 32

internal const val CIRCLE_X25519_PUBLIC_KEY_BYTES = 32

internal const val CIRCLE_ED25519_SIGNATURE_BYTES = 64

internal fun isStrictlySorted(values: List<ByteArray>): Boolean =
    values.zipWithNext().all { (left, right) -> compareUnsigned(left, right) < 0 }

internal fun compareUnsigned(left: ByteArray, right: ByteArray): Int {
    val comparedBytes = minOf(left.size, right.size)
    for (index in 0 until comparedBytes) {
        // Bytes are masked to 0..255, so 0x80 (128) sorts after 0x01 rather than before it as a
        // signed -128 would.
        val result = (left[index].toInt() and 0xFF).compareTo(right[index].toInt() and 0xFF)
        if (result != 0) return result
    }
    // When one array is a prefix of the other, the shorter sorts first; equal arrays return 0.
    return left.size.compareTo(right.size)
}

/**
 * Each byte becomes two lowercase hex digits, for example -1 gives "ff" and 5 gives "05".
 */
internal fun ByteArray.toHex(): String =
    joinToString("") { it.toInt().and(0xFF).toString(16).padStart(2, '0') }
