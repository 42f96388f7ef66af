/*
 * Holds one epoch-key request whose byte fields are copied on the way in and out, so callers
 * cannot alter them. Also defines the nonce size and the age and clock-skew limits used for
 * validation.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial

/** Exact signed request for the current epoch-key envelope. */
class CircleEpochKeyRequest(
    val circleId: CircleId,
    val epoch: Long,
    manifestHash: ByteArray,
    val requesterRootIdentityId: CircleRootId,
    val requesterDeviceSerial: DeviceSerial,
    val requestedAtMs: Long,
    nonce: ByteArray,
    signature: ByteArray,
) {
    private val manifestHashBytes = manifestHash.copyOf()
    private val nonceBytes = nonce.copyOf()
    private val signatureBytes = signature.copyOf()

    /**
     * Invalid input throws IllegalArgumentException; an empty signature marks the unsigned form
     * that the issuer signs.
     */
    init {
        require(epoch >= 1)
        require(requestedAtMs >= 0)
        require(manifestHashBytes.size == CIRCLE_HASH_BYTES)
        require(nonceBytes.size == CIRCLE_EPOCH_KEY_REQUEST_NONCE_BYTES)
        require(signatureBytes.isEmpty() || signatureBytes.size == CIRCLE_ED25519_SIGNATURE_BYTES)
    }

    fun copyManifestHash(): ByteArray = manifestHashBytes.copyOf()
    fun copyNonce(): ByteArray = nonceBytes.copyOf()
    fun copySignature(): ByteArray = signatureBytes.copyOf()
}

/**
 * The codec reads exactly this many nonce bytes, because the layout has no length field.
 */
internal const val CIRCLE_EPOCH_KEY_REQUEST_NONCE_BYTES = 16

/** Oldest accepted request age: seven days. */
internal const val CIRCLE_EPOCH_KEY_REQUEST_MAX_AGE_MS = 7L * 24L * 60L * 60L * 1_000L

/** Tolerated clock skew for requests dated in the future: five minutes. */
internal const val CIRCLE_EPOCH_KEY_REQUEST_MAX_FUTURE_SKEW_MS = 5L * 60L * 1_000L
