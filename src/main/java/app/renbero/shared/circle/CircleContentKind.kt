/*
 * Maps each content kind to wire code 1 or 2; fromWire returns null for any other code.
 */
package app.renbero.shared.circle

internal enum class CircleContentKind(val wire: Int) {
    TEXT(1),
    FILE_REFERENCE(2);

    companion object {
        fun fromWire(value: Int): CircleContentKind? = entries.firstOrNull { it.wire == value }
    }
}
