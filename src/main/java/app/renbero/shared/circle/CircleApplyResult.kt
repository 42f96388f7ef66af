/*
 * Result codes for Circle changes: ALLOWED plus ten named failure outcomes, with no data attached.
 */
package app.renbero.shared.circle

enum class CircleApplyResult {
    ALLOWED,
    UNKNOWN_SIGNER,
    BAD_SIGNATURE,
    WRONG_CIRCLE,
    WRONG_EPOCH,
    BAD_PREVIOUS_HASH,
    SIGNER_NOT_ADMIN,
    TIME_ROLLBACK,
    HISTORY_REWRITE,
    DEVICE_KEY_SUBSTITUTION,
    ADMIN_ROLE_VIOLATION,
}
