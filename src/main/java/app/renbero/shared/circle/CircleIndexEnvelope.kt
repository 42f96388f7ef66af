/*
 * Carries one encrypted sync-index delta together with the header fields it travels with. The
 * constructor validates the epoch and each field's size, then stores private copies of every byte
 * array. The copy accessors hand out fresh arrays, so no caller can change an envelope after
 * construction. An empty signature allows an unsigned envelope to exist, and because every field
 * is a val, adding a signature means building a new envelope.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial

/**
 * Wire object for one encrypted sync-index delta.
 *
 * The sealed delta is 17 to 65536 bytes long. The signature is either empty
 * (not yet signed) or 64 bytes; [CircleIndexEnvelopeCodec.encodeForSigning]
 * gives the bytes to sign.
 */
class CircleIndexEnvelope {
    val circleId: CircleId
    val epoch: Long
    val senderDeviceSerial: DeviceSerial
    private val manifestHashBytes: ByteArray
    private val nonceBytes: ByteArray
    private val sealedBytes: ByteArray
    private val signatureBytes: ByteArray

    fun copyManifestHash(): ByteArray = manifestHashBytes.copyOf()

    fun copyNonce(): ByteArray = nonceBytes.copyOf()

    fun copySealedDelta(): ByteArray = sealedBytes.copyOf()

    fun copySignature(): ByteArray = signatureBytes.copyOf()

    constructor(
        circleId: CircleId,
        epoch: Long,
        senderDeviceSerial: DeviceSerial,
        manifestHash: ByteArray,
        nonce: ByteArray,
        sealedDelta: ByteArray,
        signature: ByteArray,
    ) {
        require(epoch >= 1) { "invalid sync-index envelope epoch" }
        require(manifestHash.size == CIRCLE_HASH_BYTES) {
            "invalid sync-index manifest hash"
        }
        require(nonce.size == CIRCLE_INDEX_NONCE_BYTES) {
            "invalid sync-index nonce"
        }
        // The lower bound 17 and the upper limit match the range that
        // CircleIndexEnvelopeCodec.decode checks on the length prefix.
        require(
            sealedDelta.size in
                17..CIRCLE_INDEX_MAX_SEALED_BYTES,
        ) {
            "invalid sealed sync-index size"
        }
        // An empty signature is accepted here, but CircleIndexEnvelopeCodec.encode refuses it.
        require(
            signature.isEmpty() ||
                signature.size == CIRCLE_ED25519_SIGNATURE_BYTES,
        ) {
            "invalid sync-index signature"
        }

        this.circleId = circleId
        this.epoch = epoch
        this.senderDeviceSerial = senderDeviceSerial
        manifestHashBytes = manifestHash.copyOf()
        nonceBytes = nonce.copyOf()
        sealedBytes = sealedDelta.copyOf()
        signatureBytes = signature.copyOf()
    }
}
