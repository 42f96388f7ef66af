/*
 * Keeps trusted root keys, accepted delegated device certificates and revoked serials in memory,
 * and answers authorization queries from them. register stores a certificate only when its root
 * was first added by trustRoot and the injected verifySignature accepts its signature over the
 * codec's signing bytes. authorize checks revocation, then presence, then the validity window,
 * then permission.
 */
package app.renbero.shared.trust

class DeviceTrustRegistry(
    private val verifySignature: (ByteArray, ByteArray, ByteArray) -> Boolean,
) {
    private val rootSigningKeys = mutableMapOf<ByteKey, ByteArray>()
    private val certificates = mutableMapOf<DeviceSerial, DelegatedDeviceCertificate>()
    private val revoked = mutableSetOf<DeviceSerial>()

    /**
     * A later call for the same identity replaces its key; the copy keeps later changes to the
     * caller's array out of the registry.
     */
    fun trustRoot(rootIdentityId: ByteArray, rootSigningPublicKey: ByteArray) {
        require(rootIdentityId.size == ROOT_ID_BYTES)
        require(rootSigningPublicKey.size == DEVICE_PUBLIC_KEY_BYTES)
        rootSigningKeys[ByteKey(rootIdentityId)] = rootSigningPublicKey.copyOf()
    }

    fun register(certificate: DelegatedDeviceCertificate): DeviceAuthorization {
        if (certificate.signature.size != DEVICE_CERT_SIGNATURE_BYTES) return DeviceAuthorization.BAD_SIGNATURE
        val rootKey = rootSigningKeys[ByteKey(certificate.rootIdentityId)]
            ?: return DeviceAuthorization.UNKNOWN_ROOT
        val signedBytes = DelegatedDeviceCertificateCodec.encodeForSigning(certificate)
        if (!verifySignature(rootKey, signedBytes, certificate.signature)) {
            return DeviceAuthorization.BAD_SIGNATURE
        }
        // Replaces any earlier certificate with the same serial.
        certificates[certificate.serial] = certificate
        return DeviceAuthorization.ALLOWED
    }

    /**
     * A revoked serial stays REVOKED in authorize even if registered afterwards; adding it twice
     * has no further effect.
     */
    fun revoke(serial: DeviceSerial) {
        revoked.add(serial)
    }

    fun authorize(
        serial: DeviceSerial,
        permission: DevicePermission,
        nowMs: Long,
    ): DeviceAuthorization {
        if (serial in revoked) return DeviceAuthorization.REVOKED
        // An unregistered serial is reported as BAD_SIGNATURE.
        val certificate = certificates[serial] ?: return DeviceAuthorization.BAD_SIGNATURE
        // Valid from issuedAtMs inclusive to expiresAtMs exclusive: with 1000 and 2000, 1999
        // passes and 2000 is EXPIRED.
        if (nowMs < certificate.issuedAtMs) return DeviceAuthorization.NOT_YET_VALID
        if (nowMs >= certificate.expiresAtMs) return DeviceAuthorization.EXPIRED
        if (permission !in certificate.permissions) return DeviceAuthorization.PERMISSION_DENIED
        return DeviceAuthorization.ALLOWED
    }

    /**
     * Byte arrays compare by identity, so this content-compared copy lets equal root ids find the
     * same map entry.
     */
    private class ByteKey(value: ByteArray) {
        private val bytes = value.copyOf()
        override fun equals(other: Any?): Boolean =
            other is ByteKey && bytes.contentEquals(other.bytes)
        override fun hashCode(): Int = bytes.contentHashCode()
    }
}
