/*
 * Holds a device serial with its signing and Noise public keys. Keys of the wrong length are
 * rejected at construction, and the accessors return copies so the stored keys cannot be changed
 * from outside.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial

class CircleDevice(
    val serial: DeviceSerial,
    signingPublicKey: ByteArray,
    noisePublicKey: ByteArray,
) {
    private val signingKey = signingPublicKey.copyOf()
    private val noiseKey = noisePublicKey.copyOf()

    init {
        require(signingKey.size == CIRCLE_ED25519_PUBLIC_KEY_BYTES) { "invalid device signing key" }
        require(noiseKey.size == CIRCLE_X25519_PUBLIC_KEY_BYTES) { "invalid device Noise key" }
    }

    fun copySigningPublicKey(): ByteArray = signingKey.copyOf()
    fun copyNoisePublicKey(): ByteArray = noiseKey.copyOf()
}
