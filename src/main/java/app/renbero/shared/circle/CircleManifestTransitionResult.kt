/*
 * Outcomes of CircleManifestTransitionPolicy.validate: ALLOWED, or the first violation category
 * found.
 */
package app.renbero.shared.circle

enum class CircleManifestTransitionResult {
    ALLOWED,
    HISTORY_REWRITE,
    DEVICE_KEY_SUBSTITUTION,
    ADMIN_ROLE_VIOLATION
}
