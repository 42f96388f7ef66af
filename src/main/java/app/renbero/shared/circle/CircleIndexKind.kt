package app.renbero.shared.circle

/** Kind of object a sync-index entry describes. */
enum class CircleIndexKind(val wire: Int) {
    CHAT(1),
    FILE(2),
    ;

    companion object {
        /**
         * Returns null for unknown values; the wire numbers must stay stable.
         */
        fun fromWire(value: Int): CircleIndexKind? =
            entries.firstOrNull { it.wire == value }
    }
}
