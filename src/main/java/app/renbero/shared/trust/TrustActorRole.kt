/*
 * Gives each trust party a fixed integer code, 1 or 2.
 */
package app.renbero.shared.trust

public enum class TrustActorRole(public val code: Int) {
    REQUESTER(1),
    RECIPIENT(2),
}
