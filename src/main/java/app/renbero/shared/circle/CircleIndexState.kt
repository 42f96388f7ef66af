package app.renbero.shared.circle

/** Availability state of an indexed object. */
enum class CircleIndexState(val wire: Int) {
    PRESENT(1),
    DELETED(2);

    companion object {
        /**
         * Returns null for any wire value other than 1 or 2.
         */
        fun fromWire(value: Int): CircleIndexState? = entries.firstOrNull { it.wire == value }
    }
}
