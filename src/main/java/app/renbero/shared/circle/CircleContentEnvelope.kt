/*
 * Carries one sealed Circle message with its header, manifest hash, nonce and signature. Each
 * array is copied in and out, and the constructor enforces the sizes. An empty signature is
 * allowed, so an unsigned envelope can be built for signing.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial

/** One encrypted Circle message. */
internal class CircleContentEnvelope(
    val circleId: CircleId,
    val epoch: Long,
    val senderDeviceSerial: DeviceSerial,
    manifestHash: ByteArray,
    nonce: ByteArray,
    sealedContent: ByteArray,
    signature: ByteArray,
) {
    private val manifestHashBytes = manifestHash.copyOf()
    private val nonceBytes = nonce.copyOf()
    private val sealedBytes = sealedContent.copyOf()
    private val signatureBytes = signature.copyOf()

    init {
        require(epoch >= 1)
        require(manifestHashBytes.size == CIRCLE_HASH_BYTES)
        require(nonceBytes.size == CIRCLE_CONTENT_NONCE_BYTES)
        // The sealed payload must be 17 to 8192 bytes, since the maximum is twice 4096.
        require(sealedBytes.size in 17..CIRCLE_CONTENT_MAX_SEALED_BYTES)
        require(signatureBytes.isEmpty() || signatureBytes.size == CIRCLE_ED25519_SIGNATURE_BYTES)
    }

    fun copyManifestHash(): ByteArray = manifestHashBytes.copyOf()
    fun copyNonce(): ByteArray = nonceBytes.copyOf()
    fun copySealedContent(): ByteArray = sealedBytes.copyOf()
    fun copySignature(): ByteArray = signatureBytes.copyOf()
}
