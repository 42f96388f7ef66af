/*
 * Models the outcome of capability negotiation: either an accepted protocol with agreed
 * transports, features and size limits, or a rejection with a reason.
 */
package app.renbero.shared.core

import app.renbero.shared.routing.TransportKind

sealed interface CapabilityAgreement {
    data class Accepted(
        val protocol: Int,
        val transports: Set<TransportKind>,
        val features: Set<ProductFeature>,
        val maxFrameBytes: Int,
        val maxFileBytes: Long,
    ) : CapabilityAgreement

    data class Rejected(val reason: RejectionReason) : CapabilityAgreement
}
