/*
 * Result of invite validation: ALLOWED, or the first check that failed.
 */
package app.renbero.shared.circle

enum class CircleInviteResult {
    ALLOWED,
    WRONG_CIRCLE,
    WRONG_EPOCH,
    BAD_MANIFEST_HASH,
    EXPIRED,
    INVITER_NOT_ADMIN,
    ROLE_NOT_ALLOWED,
    UNKNOWN_DEVICE,
    BAD_SIGNATURE,
}
