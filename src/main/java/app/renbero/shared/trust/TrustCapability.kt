/*
 * Tags each capability with a distinct bit position, CHAT 0 and FILES 1.
 */
package app.renbero.shared.trust

public enum class TrustCapability(public val bit: Int) {
    CHAT(0),
    FILES(1),
}
