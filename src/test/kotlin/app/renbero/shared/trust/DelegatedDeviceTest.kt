/*
 * Tests delegated device certificates end to end. A helper issues a certificate signed by a test
 * Ed25519 root, and the binary codec round-trips it. A DeviceTrustRegistry that verifies with
 * TestCrypto accepts the certificate only after its root is trusted, then answers authorize per
 * serial, permission and time with one DeviceAuthorization value per broken condition. The last
 * tests cover the text handoff that pairs a certificate with the root key, and revocation
 * statements signed by the same root.
 */
package app.renbero.shared.trust

import app.renbero.shared.TestCrypto
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DelegatedDeviceTest {
    private val root = TestCrypto.Ed25519Key()
    /**
     * The root identifier is the SHA-256 of the root public key, and trustRoot later pairs these
     * same two values.
     */
    private val rootId = TestCrypto.sha256(root.publicKey)
    private val serial = DeviceSerial(ByteArray(16) { 3 })

    /**
     * Builds a certificate valid from issuedAtMs to issuedAtMs + 10_000 (1_000 to 11_000 by
     * default) and has the issuer sign it with the root key; the empty signature passed in is
     * replaced by the issuer, since the default certificate registers as ALLOWED.
     */
    private fun certificate(
        permissions: Set<DevicePermission> = setOf(DevicePermission.READ_MESSAGES, DevicePermission.SEND_FILES),
        issuedAtMs: Long = 1_000,
        deviceSerial: DeviceSerial = serial,
    ) = DelegatedDeviceCertificateIssuer.issue(
        DelegatedDeviceCertificate(
            deviceSerial, rootId, ByteArray(32) { 1 }, ByteArray(32) { 2 }, issuedAtMs, issuedAtMs + 10_000, permissions, ByteArray(0),
        ),
        root::sign,
    )

    @Test
    fun `a certificate issued under the root authorizes its device`() {
        val raw = DelegatedDeviceCertificateCodec.encode(certificate())
        assertEquals(199, raw.size)
        val decoded = DelegatedDeviceCertificateCodec.decode(raw)!!
        val registry = DeviceTrustRegistry(TestCrypto::verify)
        registry.trustRoot(rootId, root.publicKey)
        assertEquals(DeviceAuthorization.ALLOWED, registry.register(decoded))
        assertEquals(DeviceAuthorization.ALLOWED, registry.authorize(serial, DevicePermission.SEND_FILES, 5_000))
    }

    @Test
    fun `the registry refuses each broken condition`() {
        val registry = DeviceTrustRegistry(TestCrypto::verify)
        assertEquals(DeviceAuthorization.UNKNOWN_ROOT, registry.register(certificate()))
        registry.trustRoot(rootId, root.publicKey)
        // Changing expiresAtMs after signing keeps the old signature, so BAD_SIGNATURE shows the
        // expiry is part of what the root signs.
        val forged = certificate().copy(expiresAtMs = 99_000)
        assertEquals(DeviceAuthorization.BAD_SIGNATURE, registry.register(forged))
        assertEquals(DeviceAuthorization.BAD_SIGNATURE, registry.register(certificate().copy(signature = ByteArray(0))))

        registry.register(certificate())
        // 999 is one millisecond before issuedAtMs and 11_000 equals expiresAtMs, so the start is
        // inclusive and the end exclusive.
        assertEquals(DeviceAuthorization.NOT_YET_VALID, registry.authorize(serial, DevicePermission.READ_MESSAGES, 999))
        assertEquals(DeviceAuthorization.EXPIRED, registry.authorize(serial, DevicePermission.READ_MESSAGES, 11_000))
        assertEquals(DeviceAuthorization.PERMISSION_DENIED, registry.authorize(serial, DevicePermission.MANAGE_TRUST, 5_000))
        // Registering the same certificate after revoke still yields REVOKED, so revocation by
        // serial outlasts re-registration.
        registry.revoke(serial)
        registry.register(certificate())
        assertEquals(DeviceAuthorization.REVOKED, registry.authorize(serial, DevicePermission.READ_MESSAGES, 5_000))
    }

    @Test
    fun `decode refuses an empty or unknown permission mask`() {
        val raw = DelegatedDeviceCertificateCodec.encode(certificate())
        // Zeroing bytes 131 to 134 empties the permission mask, and setting byte 134 to 0x80 adds
        // a bit the test calls unknown; both make decode return null, as does cutting the 199
        // bytes to 198.
        assertNull(DelegatedDeviceCertificateCodec.decode(raw.copyOf().also { it.fill(0, 131, 135) }))
        assertNull(DelegatedDeviceCertificateCodec.decode(raw.copyOf().also { it[134] = 0x80.toByte() }))
        assertNull(DelegatedDeviceCertificateCodec.decode(raw.copyOf(198)))
    }

    @Test
    fun `the credential handoff travels as lowercase hex`() {
        val handoff = DelegatedDeviceCredentialHandoff(certificate(), root.publicKey)
        val text = DelegatedDeviceCredentialHandoffCodec.encode(handoff)
        assertTrue(text.startsWith("renbero:device-cert:v1:"))
        val decoded = DelegatedDeviceCredentialHandoffCodec.decode(text)!!
        assertContentEquals(root.publicKey, decoded.rootSigningPublicKey)
        assertContentEquals(DelegatedDeviceCertificateCodec.encode(handoff.certificate), DelegatedDeviceCertificateCodec.encode(decoded.certificate))
        // The uppercased body keeps a valid prefix yet is refused, so the hex must be lowercase;
        // dropping two characters removes one whole byte, and a changed version tag is refused
        // too.
        assertNull(DelegatedDeviceCredentialHandoffCodec.decode(text.uppercase().replace("RENBERO:DEVICE-CERT:V1:", "renbero:device-cert:v1:")))
        assertNull(DelegatedDeviceCredentialHandoffCodec.decode(text.dropLast(2)))
        assertNull(DelegatedDeviceCredentialHandoffCodec.decode(text.replace("v1:", "v2:")))
    }

    @Test
    fun `a revocation statement is issued, crosses the wire and verifies`() {
        val statement = DeviceRevocationStatementIssuer.issue(
            DeviceRevocationStatement(rootId, root.publicKey, serial, 7_000, ByteArray(0)),
            root::sign,
        )
        val raw = DeviceRevocationStatementCodec.encode(statement)
        assertEquals(155, raw.size)
        val decoded = DeviceRevocationStatementCodec.decode(raw)!!
        assertEquals(serial, decoded.deviceSerial)
        // The first 91 of the 155 bytes are the signed input, leaving the last 64 for the
        // signature, which verifies against the root key the statement itself carries.
        assertTrue(TestCrypto.verify(decoded.rootSigningPublicKey, raw.copyOf(91), decoded.signature))
        // An extra trailing byte or an altered second byte makes decode return null.
        assertNull(DeviceRevocationStatementCodec.decode(raw + 0))
        assertNull(DeviceRevocationStatementCodec.decode(raw.copyOf().also { it[1] = 'D'.code.toByte() }))
    }
}
