/*
 * Enumerates eight possible results of a circle envelope check.
 */
package app.renbero.shared.circle

enum class CircleEnvelopeResult {
    ALLOWED,
    UNKNOWN_EPOCH,
    WRONG_CIRCLE,
    BAD_MANIFEST_HASH,
    UNKNOWN_SIGNER,
    SIGNER_NOT_ADMIN,
    RECIPIENT_NOT_MEMBER,
    BAD_SIGNATURE,
}
