package app.renbero.shared.media

// Art eines Medienanhangs; die Ordinalzahl wird vom Codec als Byte kodiert.
enum class MediaKind {
    /**
     * The order is encoded: IMAGE is byte 0 and OTHER is byte 5.
     */
    IMAGE,

    VIDEO,

    AUDIO,

    VIDEO_CIRCLE,

    DOCUMENT,

    OTHER,
}
