package app.renbero.shared.circle

import app.renbero.shared.trust.DeviceSerial

class CircleDevice(
    val serial: DeviceSerial,
    signingPublicKey: ByteArray,
    noisePublicKey: ByteArray,
) {
    /**
     * Keys are copied in and out, and each must be exactly 32 bytes or construction throws.
     */
    private val signingKey = signingPublicKey.copyOf()
    private val noiseKey = noisePublicKey.copyOf()

    init {
        require(signingKey.size == 32) { "invalid device signing key" }
        require(noiseKey.size == 32) { "invalid device Noise key" }
    }

    fun copySigningPublicKey(): ByteArray = signingKey.copyOf()
    fun copyNoisePublicKey(): ByteArray = noiseKey.copyOf()
}
