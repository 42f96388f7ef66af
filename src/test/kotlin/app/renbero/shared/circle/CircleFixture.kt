/*
 * Shared Circle fixtures. Person holds a root Ed25519 key, whose SHA-256 is its root id, and one
 * device key, a serial and a Noise key, the last two filled with a single byte value.
 * signedManifest builds a manifest linked by hash to the previous one, or to 32 zero bytes for the
 * first. It sorts members by root id with an unsigned byte comparison and signs with the signer's
 * root key through CircleManifestIssuer. manifestChain resolves root signing keys only for the
 * given persons.
 */
package app.renbero.shared.circle

import app.renbero.shared.TestCrypto
import app.renbero.shared.trust.DeviceSerial

/** One person in a Circle: a root key (its SHA-256 is the root identity id) and one device. */
internal class Person(serialByte: Int) {
    /**
     * The root key signs manifests, while the device key signs invites, requests and receipts.
     */
    val root = TestCrypto.Ed25519Key()
    /**
     * The root id is derived from the public key, not chosen, so two persons never share one.
     */
    val rootId = CircleRootId(TestCrypto.sha256(root.publicKey))
    val device = TestCrypto.Ed25519Key()
    val serial = DeviceSerial(ByteArray(16) { serialByte.toByte() })
    /**
     * The Noise key is not random, only filled with the serial byte, so a Person's keys are easy
     * to tell apart in fixtures.
     */
    val noiseKey = ByteArray(32) { serialByte.toByte() }

    /**
     * A member has exactly one device, and joinedEpoch defaults to 1.
     */
    fun member(role: CircleRole, joinedEpoch: Long = 1) =
        CircleMember(rootId, role, joinedEpoch, listOf(CircleDevice(serial, device.publicKey, noiseKey)))
}

/**
 * Every Circle in these tests has this id unless a test passes another.
 */
internal val testCircleId = CircleId(ByteArray(16) { 0x11 })

/**
 * The hash covers the manifest's full encoding, signature included, and it is the value that links
 * the next epoch to this one.
 */
internal fun manifestHash(manifest: CircleManifest): ByteArray = TestCrypto.sha256(CircleManifestCodec.encode(manifest))

/** A manifest signed by the signer's root key, members put in canonical order, linked to [previous]. */
internal fun signedManifest(
    epoch: Long,
    previous: CircleManifest?,
    issuedAtMs: Long,
    signer: Person,
    members: List<CircleMember>,
    circleId: CircleId = testCircleId,
): CircleManifest = CircleManifestIssuer.issue(
    CircleManifest(
        circleId, epoch, previous?.let(::manifestHash) ?: ByteArray(32), issuedAtMs, signer.rootId,
        members.sortedWith { left, right -> compareUnsigned(left.rootIdentityId.copyBytes(), right.rootIdentityId.copyBytes()) },
        ByteArray(0),
    ),
    signer.root::sign,
)

/** Epoch 1 of a Circle with one owner, one admin and one member, issued at 1_000. */
internal fun firstManifest(owner: Person, admin: Person, member: Person) = signedManifest(
    1, null, 1_000, owner,
    listOf(owner.member(CircleRole.OWNER), admin.member(CircleRole.ADMIN), member.member(CircleRole.MEMBER)),
)

/** A chain that knows the root keys of [known]. */
internal fun manifestChain(vararg known: Person) = CircleManifestChain(
    resolveRootSigningKey = { id -> known.firstOrNull { it.rootId == id }?.root?.publicKey },
    verifySignature = TestCrypto::verify,
    hashManifest = TestCrypto::sha256,
)
