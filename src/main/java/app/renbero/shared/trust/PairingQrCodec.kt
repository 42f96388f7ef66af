/*
 * Serializes a pairing QR payload to a compact binary form and parses it back, giving null for
 * malformed input. The layout is two magic bytes and a version, a 16-byte challenge, device
 * serial, signing and noise public keys, a platform code byte, big-endian creation and expiry
 * times, a 32-bit capability mask, then a one-byte name length and the UTF-8 display name. decode
 * checks magic, platform, mask and name length, and turns any exception raised while reading into
 * null.
 */
package app.renbero.shared.trust

object PairingQrCodec {
    private const val MAGIC_1 = 'C'.code
    private const val MAGIC_2 = 'P'.code
    private const val VERSION = 1
    /**
     * 121 bytes: every field except the display name, whose length byte is the final 1.
     */
    private const val FIXED_BYTES = 2 + 1 + 16 + 16 + 32 + 32 + 1 + 8 + 8 + 4 + 1

    fun encode(payload: PairingQrPayload): ByteArray {
        val name = payload.displayName.encodeToByteArray()
        val writer = Writer(ByteArray(FIXED_BYTES + name.size))
        writer.u8(MAGIC_1); writer.u8(MAGIC_2); writer.u8(VERSION)
        writer.bytes(payload.challenge)
        writer.bytes(payload.deviceSerial.copyBytes())
        writer.bytes(payload.deviceSigningPublicKey)
        writer.bytes(payload.deviceNoisePublicKey)
        writer.u8(payload.platform.code)
        writer.i64(payload.createdAtMs)
        writer.i64(payload.expiresAtMs)
        // Sets bit n for each capability with bit n: TEXT and CIRCLES give 1 or 4 = 5.
        writer.i32(payload.capabilities.fold(0) { mask, capability -> mask or (1 shl capability.bit) })
        writer.u8(name.size)
        writer.bytes(name)
        return writer.result()
    }

    fun decode(raw: ByteArray): PairingQrPayload? {
        return try {
            // Shorter input cannot hold the fixed fields, so it is refused before any read.
            if (raw.size < FIXED_BYTES) return null
            val reader = Reader(raw)
            if (reader.u8() != MAGIC_1 || reader.u8() != MAGIC_2 || reader.u8() != VERSION) return null
            val challenge = reader.bytes(16)
            val serial = DeviceSerial(reader.bytes(DEVICE_SERIAL_BYTES))
            val signingKey = reader.bytes(DEVICE_PUBLIC_KEY_BYTES)
            val noiseKey = reader.bytes(DEVICE_PUBLIC_KEY_BYTES)
            val platformCode = reader.u8()
            // An unknown platform code yields null.
            val platform = PairingPlatform.entries.firstOrNull { it.code == platformCode } ?: return null
            val createdAt = reader.i64(); val expiresAt = reader.i64()
            // All six known bits together make 63, so a mask of 64 holds an unknown bit and is
            // refused below.
            val capabilityMask = reader.i32()
            // Reject empty masks and bits that no known capability uses.
            if (capabilityMask == 0 || capabilityMask and PairingCapability.entries.fold(0) { mask, value -> mask or (1 shl value.bit) }.inv() != 0) return null
            // Keeps enum order, so mask 5 yields TEXT then CIRCLES.
            val capabilities = PairingCapability.entries.filterTo(linkedSetOf()) { capabilityMask and (1 shl it.bit) != 0 }
            val nameBytes = reader.u8()
            // The name must be non-empty and fill exactly the rest of the input, so trailing bytes
            // are refused.
            if (nameBytes == 0 || reader.remaining() != nameBytes) return null
            // Invalid UTF-8 throws here instead of being replaced, and the catch below turns that
            // into null.
            PairingQrPayload(challenge, serial, signingKey, noiseKey, platform, createdAt, expiresAt, capabilities, reader.bytes(nameBytes).decodeToString(throwOnInvalidSequence = true))
        } catch (_: Exception) { null }
    }

    private class Writer(private val data: ByteArray) {
        private var offset = 0
        fun u8(value: Int) { data[offset++] = value.toByte() }
        /**
         * Writes value ushr 24 first, then the lower bytes; toByte keeps only the low eight bits
         * of each shift.
         */
        fun i32(value: Int) { repeat(4) { u8(value ushr (24 - it * 8)) } }
        fun i64(value: Long) { repeat(8) { u8((value ushr (56 - it * 8)).toInt()) } }
        fun bytes(value: ByteArray) { value.copyInto(data, offset); offset += value.size }
        fun result(): ByteArray { require(offset == data.size); return data }
    }

    private class Reader(private val data: ByteArray) {
        private var offset = 0
        fun remaining(): Int = data.size - offset
        /**
         * Throws IllegalArgumentException at the end of input, which decode catches.
         */
        fun u8(): Int { require(offset < data.size); return data[offset++].toInt() and 0xff }
        fun i32(): Int = (u8() shl 24) or (u8() shl 16) or (u8() shl 8) or u8()
        fun i64(): Long = (0 until 8).fold(0L) { acc, _ -> (acc shl 8) or u8().toLong() }
        /**
         * The count must fit in the remaining bytes, so a read never runs past the end.
         */
        fun bytes(count: Int): ByteArray { require(count >= 0 && count <= remaining()); return data.copyOfRange(offset, offset + count).also { offset += count } }
    }
}
