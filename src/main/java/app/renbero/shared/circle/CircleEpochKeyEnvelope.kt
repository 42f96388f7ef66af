package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial

/**
 * One wrap of an epoch key for one recipient device. The signature is
 * detached from the signed payload. Manifest hash, sealed bytes and signature
 * are copied at every boundary.
 */
class CircleEpochKeyEnvelope(
    val circleId: CircleId,
    val epoch: Long,
    val recipientDeviceSerial: DeviceSerial,
    manifestHash: ByteArray,
    val signerRootIdentityId: CircleRootId,
    sealedEpochKey: ByteArray,
    signature: ByteArray,
) {
    /**
     * Inputs are copied so later writes to the caller's arrays cannot change a constructed
     * envelope.
     */
    private val manifestHashBytes = manifestHash.copyOf()
    private val sealedKeyBytes = sealedEpochKey.copyOf()
    private val signatureBytes = signature.copyOf()
    init {
        require(epoch >= 1) { "invalid envelope epoch" }
        require(manifestHashBytes.size == CIRCLE_HASH_BYTES) { "invalid manifest hash" }
        require(sealedKeyBytes.size in 1..CIRCLE_MAX_SEALED_EPOCH_KEY_BYTES) { "invalid sealed epoch key" }
        // An empty signature marks an unsigned envelope, which is the form the issuer signs. Any
        // other length must be exactly 64.
        require(signatureBytes.isEmpty() || signatureBytes.size == CIRCLE_ED25519_SIGNATURE_BYTES) {
            "invalid envelope signature"
        }
    }
    fun copyManifestHash(): ByteArray = manifestHashBytes.copyOf()
    fun copySealedEpochKey(): ByteArray = sealedKeyBytes.copyOf()
    fun copySignature(): ByteArray = signatureBytes.copyOf()
}
