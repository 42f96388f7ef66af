/*
 * Roles paired with their wire bytes; fromWire returns null for unknown values.
 */
package app.renbero.shared.circle

enum class CircleRole(val wire: Int) {
    OWNER(0),
    ADMIN(1),
    MEMBER(2);

    companion object {
        fun fromWire(value: Int): CircleRole? = entries.firstOrNull { it.wire == value }
    }
}
