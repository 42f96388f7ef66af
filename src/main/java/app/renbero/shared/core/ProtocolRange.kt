/*
 * A span of protocol numbers, checked at construction so the minimum is positive and the maximum
 * is not below it.
 */
package app.renbero.shared.core

data class ProtocolRange(val minimum: Int, val maximum: Int) {
    init {
        require(minimum >= 1) { "minimum protocol must be positive" }
        require(maximum >= minimum) { "invalid protocol range" }
    }
}
