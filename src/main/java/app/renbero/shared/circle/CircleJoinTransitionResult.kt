/*
 * Outcomes of checking a one-member-join manifest transition; only ALLOWED means the transition is
 * accepted.
 */
package app.renbero.shared.circle

enum class CircleJoinTransitionResult {
    ALLOWED,
    BAD_JOIN,
    WRONG_CIRCLE,
    WRONG_EPOCH,
    BAD_PREVIOUS_HASH,
    TIME_ROLLBACK,
    BAD_RECEIPT_BINDING,
    UNAUTHORIZED_SIGNER,
    BAD_RECEIPT_SIGNATURE,
    UNEXPECTED_MEMBERSHIP_CHANGE,
}
