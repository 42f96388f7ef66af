/*
 * Packs a device's capability claim into 20 bytes and unpacks it again. The layout is a schema
 * byte, a platform code, the protocol range, transport and feature bitmasks, a frame limit and a
 * file limit, with multi-byte fields in big-endian order. Flag bits and platform codes come from
 * enum ordinals, so reordering TransportKind, ProductFeature or PlatformKind changes what
 * previously written bytes mean. decode returns null instead of throwing for any frame it cannot
 * accept.
 */
package app.renbero.shared.core

import app.renbero.shared.routing.TransportKind

/**
 * Compact fixed-size wire form of a device capability claim.
 */
object CapabilityAdvertisementCodec {
    const val WIRE_BYTES = 20

    private const val SCHEMA = 1

    fun encode(value: DeviceCapabilities): ByteArray {
        // Each protocol version takes one byte and zero is excluded, so a range of 1..3 is stored
        // as bytes 01 and 03.
        require(value.protocols.minimum in 1..255 && value.protocols.maximum in 1..255) {
            "protocol version exceeds capability wire"
        }
        val output = ByteArray(WIRE_BYTES)
        output[0] = SCHEMA.toByte()
        output[1] = platformCode(value.platform).toByte()
        output[2] = value.protocols.minimum.toByte()
        output[3] = value.protocols.maximum.toByte()

        // Each transport sets the bit at its ordinal; with ordinals 0 and 2 present the mask is
        // 0b101, which is written to bytes 4 and 5.
        val transports = value.transports.fold(0) { flags, item -> flags or (1 shl item.ordinal) }
        putU16(output, 4, transports)
        val features = value.features.fold(0) { flags, item -> flags or (1 shl item.ordinal) }
        putU16(output, 6, features)
        putU32(output, 8, value.maxFrameBytes.toLong())
        putU64(output, 12, value.maxFileBytes)
        return output
    }

    fun decode(raw: ByteArray, deviceId: String): DeviceCapabilities? {
        // A wrong length or an unknown schema byte rejects the frame before any field is read.
        if (raw.size != WIRE_BYTES || raw[0].toInt().and(0xff) != SCHEMA) return null
        val platform = platform(raw[1].toInt().and(0xff)) ?: return null
        val minimum = raw[2].toInt().and(0xff)
        val maximum = raw[3].toInt().and(0xff)
        val transportBits = u16(raw, 4)
        val featureBits = u16(raw, 6)
        // Any bit above the known entries makes the frame invalid. With three transport kinds the
        // allowed mask is 0b111; bits 0b1001 or 0b111 give 0b1111, which differs from the mask, so
        // the frame is rejected.
        if (transportBits or ((1 shl TransportKind.entries.size) - 1) != (1 shl TransportKind.entries.size) - 1 ||
            featureBits or ((1 shl ProductFeature.entries.size) - 1) !=
            (1 shl ProductFeature.entries.size) - 1
        ) return null

        // An IllegalArgumentException thrown while building the protocol range or capabilities
        // yields null, and so does a file limit whose top bit is set, because the early return
        // leaves decode.
        return try {
            DeviceCapabilities(
                deviceId = deviceId,
                platform = platform,
                protocols = ProtocolRange(minimum, maximum),
                transports = TransportKind.entries.filterTo(mutableSetOf()) {
                    (transportBits and (1 shl it.ordinal)) != 0
                },
                features = ProductFeature.entries.filterTo(mutableSetOf()) {
                    (featureBits and (1 shl it.ordinal)) != 0
                },
                maxFrameBytes = u32(raw, 8).toInt(),
                maxFileBytes = u64(raw, 12) ?: return null,
            )
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Codes start at 1, so a platform byte of zero never maps to a platform.
     */
    private fun platformCode(value: PlatformKind): Int = value.ordinal + 1

    private fun platform(code: Int): PlatformKind? = PlatformKind.entries.getOrNull(code - 1)

    private fun putU16(output: ByteArray, offset: Int, value: Int) {
        output[offset] = (value ushr 8).toByte()
        output[offset + 1] = value.toByte()
    }

    private fun putU32(output: ByteArray, offset: Int, value: Long) {
        for (index in 0..3) output[offset + index] = (value ushr (24 - index * 8)).toByte()
    }

    private fun putU64(output: ByteArray, offset: Int, value: Long) {
        require(value >= 0) { "negative max file size" }
        for (index in 0..7) output[offset + index] = (value ushr (56 - index * 8)).toByte()
    }

    private fun u16(raw: ByteArray, offset: Int): Int =
        (raw[offset].toInt().and(0xff) shl 8) or raw[offset + 1].toInt().and(0xff)

    private fun u32(raw: ByteArray, offset: Int): Long =
        (0..3).fold(0L) { value, index -> (value shl 8) or raw[offset + index].toLong().and(0xff) }

    private fun u64(raw: ByteArray, offset: Int): Long? {
        // A set top bit would make the assembled Long negative, so such a value is refused here.
        if (raw[offset].toInt().and(0x80) != 0) return null
        return (0..7).fold(0L) { value, index -> (value shl 8) or raw[offset + index].toLong().and(0xff) }
    }
}
