/*
 * Describes what one device supports and rejects impossible descriptions at construction with
 * IllegalArgumentException, so every instance has a transport, text support and a frame limit
 * between 256 bytes and 1 MiB.
 */
package app.renbero.shared.core

import app.renbero.shared.routing.TransportKind

data class DeviceCapabilities(
    val deviceId: String,
    val platform: PlatformKind,
    val protocols: ProtocolRange,
    val transports: Set<TransportKind>,
    val features: Set<ProductFeature>,
    val maxFrameBytes: Int,
    val maxFileBytes: Long
) {
    init {
        require(deviceId.length in 8..128) { "invalid device id" }
        require(transports.isNotEmpty()) { "at least one transport is required" }
        require(ProductFeature.TEXT in features) { "text support is mandatory" }
        require(maxFrameBytes in 256..1_048_576) { "invalid max frame size" }
        require(maxFileBytes >= 0) { "invalid max file size" }
    }
}
