/*
 * Reasons for a rejection: no shared protocol, no shared transport, or a missing required feature.
 */
package app.renbero.shared.core

enum class RejectionReason {
    NO_COMMON_PROTOCOL,
    NO_COMMON_TRANSPORT,
    REQUIRED_FEATURE_MISSING,
}
