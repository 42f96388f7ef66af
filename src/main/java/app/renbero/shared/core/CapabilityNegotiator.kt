/*
 * Decides whether two devices can talk by intersecting their protocol ranges, transports and
 * features, then checks later traffic against the resulting agreement. negotiate must run first,
 * and allows treats any non-accepted agreement as forbidding everything.
 */
package app.renbero.shared.core

object CapabilityNegotiator {
    fun negotiate(
        local: DeviceCapabilities,
        remote: DeviceCapabilities,
        requiredFeatures: Set<ProductFeature> = setOf(ProductFeature.TEXT)
    ): CapabilityAgreement {
        // Takes the overlap of the two ranges: local 2..5 and remote 3..7 give 3..5, while
        // disjoint ranges make minimum exceed maximum.
        val minimum = maxOf(local.protocols.minimum, remote.protocols.minimum)
        val maximum = minOf(local.protocols.maximum, remote.protocols.maximum)
        if (minimum > maximum) return CapabilityAgreement.Rejected(RejectionReason.NO_COMMON_PROTOCOL)

        val transports = local.transports.intersect(remote.transports)
        if (transports.isEmpty()) return CapabilityAgreement.Rejected(RejectionReason.NO_COMMON_TRANSPORT)

        val features = local.features.intersect(remote.features)
        if (!features.containsAll(requiredFeatures)) {
            return CapabilityAgreement.Rejected(RejectionReason.REQUIRED_FEATURE_MISSING)
        }

        // Picks the highest shared protocol and the smaller of the two frame limits.
        return CapabilityAgreement.Accepted(
            protocol = maximum,
            transports = transports,
            features = features,
            maxFrameBytes = minOf(local.maxFrameBytes, remote.maxFrameBytes),
            maxFileBytes = if (ProductFeature.UNIVERSAL_FILES in features) {
                minOf(local.maxFileBytes, remote.maxFileBytes)
            } else {
                // The file limit is zero when file transfer is not supported by both sides.
                0L
            }
        )
    }

    fun allows(
        agreement: CapabilityAgreement,
        feature: ProductFeature,
        frameBytes: Int,
        fileBytes: Long? = null
    ): Boolean {
        val accepted = agreement as? CapabilityAgreement.Accepted ?: return false
        if (frameBytes !in 0..accepted.maxFrameBytes || feature !in accepted.features) return false
        // The file size limit applies only to UNIVERSAL_FILES, and a null size skips the check.
        return feature != ProductFeature.UNIVERSAL_FILES || fileBytes == null || fileBytes in 0..accepted.maxFileBytes
    }
}
