/*
 * Tests capability exchange between two devices. Each side's DeviceCapabilities is encoded into a
 * fixed 20-byte advertisement, decoded with a device id supplied by the caller, and negotiated
 * into an agreement or a rejection reason. Negotiation takes the highest shared protocol, the
 * shared transports and features, and the smaller of each limit. allows then checks a feature and
 * the sizes against the agreement.
 */
package app.renbero.shared.core

import app.renbero.shared.routing.TransportKind
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CapabilityTest {
    /**
     * Defaults are protocols 2..5, LAN and WebRTC direct, TEXT and UNIVERSAL_FILES, 65,536-byte
     * frames and 1 GiB files; each test overrides only what it needs.
     */
    private fun device(
        id: String,
        protocols: ProtocolRange = ProtocolRange(2, 5),
        transports: Set<TransportKind> = setOf(TransportKind.LOCAL_LAN, TransportKind.WEBRTC_DIRECT),
        features: Set<ProductFeature> = setOf(ProductFeature.TEXT, ProductFeature.UNIVERSAL_FILES),
        maxFrameBytes: Int = 65_536,
        maxFileBytes: Long = 1L shl 30,
    ) = DeviceCapabilities(id, PlatformKind.ANDROID, protocols, transports, features, maxFrameBytes, maxFileBytes)

    @Test
    fun `an advertisement crosses the wire and two devices agree`() {
        val local = device("local-device")
        // The id is passed to decode rather than read from the bytes.
        val remote = CapabilityAdvertisementCodec.decode(
            CapabilityAdvertisementCodec.encode(
                device(
                    "remote-device",
                    protocols = ProtocolRange(3, 7),
                    transports = setOf(TransportKind.LOCAL_LAN, TransportKind.BLE),
                    maxFrameBytes = 4_096,
                    maxFileBytes = 1_000_000,
                ),
            ),
            "remote-device",
        )!!
        // Ranges 2..5 and 3..7 meet at 3..5, so protocol 5; only LOCAL_LAN is in both transport
        // sets; the limits are min(65,536, 4,096) = 4,096 and min(1 GiB, 1,000,000) = 1,000,000.
        assertEquals(
            CapabilityAgreement.Accepted(
                protocol = 5,
                transports = setOf(TransportKind.LOCAL_LAN),
                features = setOf(ProductFeature.TEXT, ProductFeature.UNIVERSAL_FILES),
                maxFrameBytes = 4_096,
                maxFileBytes = 1_000_000,
            ),
            CapabilityNegotiator.negotiate(local, remote),
        )
    }

    @Test
    fun `the 20-byte layout and the inputs decode refuses`() {
        val value = device(
            "layout-device",
            protocols = ProtocolRange(1, 2),
            transports = setOf(TransportKind.LOCAL_LAN, TransportKind.BLE),
            features = setOf(ProductFeature.TEXT, ProductFeature.CIRCLES),
            maxFrameBytes = 0x10000,
            maxFileBytes = 0x0102,
        )
        val raw = CapabilityAdvertisementCodec.encode(value)
        // The trailing eight bytes hold maxFileBytes 0x0102 and bytes 8 to 11 hold maxFrameBytes
        // 0x10000, both big-endian.
        assertContentEquals(
            byteArrayOf(1, 1, 1, 2, 0, 0x21, 0, 0x05, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2),
            raw,
        )
        assertEquals(value, CapabilityAdvertisementCodec.decode(raw, "layout-device"))

        fun changed(index: Int, byte: Int) = raw.copyOf().also { it[index] = byte.toByte() }
        // Both a short and a long input are refused, so the length must be exactly 20.
        assertNull(CapabilityAdvertisementCodec.decode(raw.copyOf(19), "layout-device"))
        assertNull(CapabilityAdvertisementCodec.decode(raw + 0, "layout-device"))
        // Each single-byte change below turns a valid advertisement into one that decode must
        // reject.
        assertNull(CapabilityAdvertisementCodec.decode(changed(0, 2), "layout-device"))
        assertNull(CapabilityAdvertisementCodec.decode(changed(1, 0), "layout-device"))
        assertNull(CapabilityAdvertisementCodec.decode(changed(1, 6), "layout-device"))
        assertNull(CapabilityAdvertisementCodec.decode(changed(5, 0xA1), "layout-device"))
        assertNull(CapabilityAdvertisementCodec.decode(changed(7, 0x85), "layout-device"))
        assertNull(CapabilityAdvertisementCodec.decode(changed(12, 0x80), "layout-device"))
    }

    @Test
    fun `negotiation refuses each missing common ground`() {
        val local = device("local-device")
        // Protocols 6..9 do not overlap 2..5.
        assertEquals(
            CapabilityAgreement.Rejected(RejectionReason.NO_COMMON_PROTOCOL),
            CapabilityNegotiator.negotiate(local, device("remote-device", protocols = ProtocolRange(6, 9))),
        )
        // BLE alone shares no transport with LAN and WebRTC direct.
        assertEquals(
            CapabilityAgreement.Rejected(RejectionReason.NO_COMMON_TRANSPORT),
            CapabilityNegotiator.negotiate(local, device("remote-device", transports = setOf(TransportKind.BLE))),
        )
        // The third argument lists required features; CIRCLES is in neither device, so negotiation
        // fails although everything else matches.
        assertEquals(
            CapabilityAgreement.Rejected(RejectionReason.REQUIRED_FEATURE_MISSING),
            CapabilityNegotiator.negotiate(local, device("remote-device"), setOf(ProductFeature.CIRCLES)),
        )
    }

    @Test
    fun `files are limited to zero without universal files on both sides`() {
        // The remote lacks UNIVERSAL_FILES, so the feature set shrinks to TEXT and the file limit
        // becomes 0 instead of the smaller of the two limits.
        val agreement = CapabilityNegotiator.negotiate(
            device("local-device"),
            device("remote-device", features = setOf(ProductFeature.TEXT)),
        ) as CapabilityAgreement.Accepted
        assertEquals(0L, agreement.maxFileBytes)
        // Even a 0-byte file is refused, because the feature itself was not agreed.
        assertFalse(CapabilityNegotiator.allows(agreement, ProductFeature.UNIVERSAL_FILES, 100, 0))
    }

    @Test
    fun `allows holds at the frame and file limits and fails past them`() {
        // Left uncast because allows takes any agreement; the local 1,000 and 5,000 are the
        // smaller limits on each axis.
        val agreement = CapabilityNegotiator.negotiate(
            device("local-device", maxFrameBytes = 1_000, maxFileBytes = 5_000),
            device("remote-device"),
        )
        // Both limits are inclusive: the exact values pass and one more on either axis fails.
        assertTrue(CapabilityNegotiator.allows(agreement, ProductFeature.UNIVERSAL_FILES, 1_000, 5_000))
        assertFalse(CapabilityNegotiator.allows(agreement, ProductFeature.UNIVERSAL_FILES, 1_001, 5_000))
        assertFalse(CapabilityNegotiator.allows(agreement, ProductFeature.UNIVERSAL_FILES, 1_000, 5_001))
        // A negative frame size fails, and so does a feature that is not in the agreement.
        assertFalse(CapabilityNegotiator.allows(agreement, ProductFeature.TEXT, -1))
        assertFalse(CapabilityNegotiator.allows(agreement, ProductFeature.CIRCLES, 10))
        // A rejection allows nothing.
        assertFalse(
            CapabilityNegotiator.allows(
                CapabilityAgreement.Rejected(RejectionReason.NO_COMMON_TRANSPORT),
                ProductFeature.TEXT,
                10,
            ),
        )
    }
}
