package app.renbero.shared.routing

/**
 * Content classes used by the router to describe the kind of data
 * being delivered.
 */
enum class ContentClass {
    /** Control packets. */
    CONTROL,
    /** Text payloads. */
    TEXT,
    /** Preview payloads. */
    PREVIEW,
    /** Audio or image payloads. */
    AUDIO_IMAGE,
    /** File or video payloads. */
    FILE_VIDEO,
}
