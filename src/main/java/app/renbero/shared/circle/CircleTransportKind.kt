/*
 * Gives each transport kind its one-byte wire tag. fromWire returns null for an unknown tag, and
 * decode then rejects the frame.
 */
package app.renbero.shared.circle

enum class CircleTransportKind(val wire: Int) {
    MANIFEST(1),
    EPOCH_KEY(2),
    INDEX_ENVELOPE(3),
    INVITE(4),
    JOIN_REQUEST(5),
    JOIN_RECEIPT(6),
    CONTENT_ENVELOPE(7),
    EPOCH_KEY_REQUEST(8);

    companion object {
        fun fromWire(value: Int): CircleTransportKind? =
            entries.firstOrNull { it.wire == value }
    }
}
