/*
 * Accepts manifests for one Circle strictly in epoch order. Each one is accepted only after its
 * signature, epoch, timestamp, hash link to the previous manifest, signer role and transition
 * rules pass. Accepted manifests are stored by epoch, and the newest becomes current. Later
 * queries use these stored manifests to check whether a device may receive an epoch and whether an
 * epoch-key envelope is valid, so these queries return negative results until apply has succeeded
 * for that epoch.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial

class CircleManifestChain(
    private val resolveRootSigningKey: (CircleRootId) -> ByteArray?,
    private val verifySignature: (publicKey: ByteArray, payload: ByteArray, signature: ByteArray) -> Boolean,
    private val hashManifest: (ByteArray) -> ByteArray,
    private val initialEpoch: Long = 1L,
) {
    /**
     * Written only when apply returns ALLOWED; epochs increase by one each time, so no entry is
     * ever overwritten.
     */
    private val manifests = LinkedHashMap<Long, CircleManifest>()
    private var current: CircleManifest? = null

    init {
        require(initialEpoch >= 1L)
    }

    fun apply(manifest: CircleManifest): CircleApplyResult {
        val signature = manifest.copySignature()
        // The manifest constructor allows an empty signature, but the chain rejects it here.
        if (signature.size != CIRCLE_ED25519_SIGNATURE_BYTES) return CircleApplyResult.BAD_SIGNATURE

        // Existing members are verified against their previously authenticated device key.
        // Otherwise the signer's root key is resolved.
        val signerKey = current?.member(manifest.signerRootIdentityId)
            ?.devices
            ?.firstOrNull { device ->
                hashManifest(device.copySigningPublicKey()).contentEquals(manifest.signerRootIdentityId.copyBytes())
            }
        // With no matching device key in the current manifest, the external resolver decides; null
        // from it yields UNKNOWN_SIGNER.
        val rootKey = signerKey?.copySigningPublicKey() ?: resolveRootSigningKey(manifest.signerRootIdentityId)
            ?: return CircleApplyResult.UNKNOWN_SIGNER
        // The signature is checked before the chain rules, so a forged manifest reports
        // BAD_SIGNATURE even if its epoch is also wrong.
        if (!verifySignature(rootKey, CircleManifestCodec.encodeForSigning(manifest), signature)) {
            return CircleApplyResult.BAD_SIGNATURE
        }

        val previous = current
        if (previous == null) {
            // The first accepted manifest is not hash-linked to anything; only its epoch must
            // equal initialEpoch.
            if (manifest.epoch != initialEpoch) return CircleApplyResult.WRONG_EPOCH
        } else {
            if (manifest.circleId != previous.circleId) return CircleApplyResult.WRONG_CIRCLE
            // For example, with current epoch 4, only epoch 5 is accepted.
            if (manifest.epoch != previous.epoch + 1L) return CircleApplyResult.WRONG_EPOCH
            // An equal timestamp is allowed; only a move backwards is refused.
            if (manifest.issuedAtMs < previous.issuedAtMs) return CircleApplyResult.TIME_ROLLBACK
            // The link covers the full encoding of the previous manifest, not just its signing
            // payload.
            val expectedPreviousHash = hashManifest(CircleManifestCodec.encode(previous))
            require(expectedPreviousHash.size == CIRCLE_HASH_BYTES) { "manifest hash must be SHA-256 sized" }
            if (!manifest.copyPreviousManifestHash().contentEquals(expectedPreviousHash)) {
                return CircleApplyResult.BAD_PREVIOUS_HASH
            }
            // The signer must already have been owner or admin in the previous epoch; the
            // constructor only checks the signer's role in the new manifest.
            val previousSigner = previous.member(manifest.signerRootIdentityId)
                ?: return CircleApplyResult.SIGNER_NOT_ADMIN
            if (previousSigner.role !in setOf(CircleRole.OWNER, CircleRole.ADMIN)) {
                return CircleApplyResult.SIGNER_NOT_ADMIN
            }
            when (CircleManifestTransitionPolicy.validate(previous, manifest)) {
                CircleManifestTransitionResult.ALLOWED -> Unit
                CircleManifestTransitionResult.HISTORY_REWRITE -> return CircleApplyResult.HISTORY_REWRITE
                CircleManifestTransitionResult.DEVICE_KEY_SUBSTITUTION -> return CircleApplyResult.DEVICE_KEY_SUBSTITUTION
                CircleManifestTransitionResult.ADMIN_ROLE_VIOLATION -> return CircleApplyResult.ADMIN_ROLE_VIOLATION
            }
        }

        manifests[manifest.epoch] = manifest
        current = manifest
        return CircleApplyResult.ALLOWED
    }

    /**
     * Membership is judged against that exact epoch's manifest, so a device removed later can
     * still receive keys for epochs it belonged to.
     */
    fun canReceiveEpoch(rootIdentityId: CircleRootId, deviceSerial: DeviceSerial, epoch: Long): Boolean {
        val manifest = manifests[epoch] ?: return false
        return manifest.member(rootIdentityId)?.devices?.any { it.serial == deviceSerial } == true
    }

    fun validateEnvelope(envelope: CircleEpochKeyEnvelope): CircleEnvelopeResult {
        val manifest = manifests[envelope.epoch] ?: return CircleEnvelopeResult.UNKNOWN_EPOCH
        if (envelope.circleId != manifest.circleId) return CircleEnvelopeResult.WRONG_CIRCLE
        // The hash is recomputed on each call from the stored manifest's encoding.
        val manifestHash = hashManifest(CircleManifestCodec.encode(manifest))
        require(manifestHash.size == CIRCLE_HASH_BYTES) { "manifest hash must be SHA-256 sized" }
        if (!envelope.copyManifestHash().contentEquals(manifestHash)) {
            return CircleEnvelopeResult.BAD_MANIFEST_HASH
        }
        val signer = manifest.member(envelope.signerRootIdentityId)
        if (signer == null || signer.role !in setOf(CircleRole.OWNER, CircleRole.ADMIN)) {
            return CircleEnvelopeResult.SIGNER_NOT_ADMIN
        }
        // The recipient device may belong to any member, not necessarily to one named in the
        // envelope.
        if (manifest.members.none { member ->
                member.devices.any { device -> device.serial == envelope.recipientDeviceSerial }
            }
        ) {
            return CircleEnvelopeResult.RECIPIENT_NOT_MEMBER
        }
        // Use the signer's device key whose hash matches the signer's root id, otherwise resolve the root key.
        val signerKey = signer.devices.firstOrNull { device ->
            hashManifest(device.copySigningPublicKey()).contentEquals(envelope.signerRootIdentityId.copyBytes())
        }?.copySigningPublicKey() ?: resolveRootSigningKey(envelope.signerRootIdentityId)
            ?: return CircleEnvelopeResult.UNKNOWN_SIGNER
        val signature = envelope.copySignature()
        // Checking the length first returns BAD_SIGNATURE for a wrongly sized signature before
        // verifySignature runs.
        return if (
            signature.size == CIRCLE_ED25519_SIGNATURE_BYTES &&
            verifySignature(signerKey, CircleEpochKeyEnvelopeCodec.encodeForSigning(envelope), signature)
        ) {
            CircleEnvelopeResult.ALLOWED
        } else {
            CircleEnvelopeResult.BAD_SIGNATURE
        }
    }

    /**
     * Null until the first manifest has been accepted.
     */
    fun currentEpoch(): Long? = current?.epoch
}
