/*
 * Traffic classes; a smaller priority is polled first and evicted last.
 */
package app.renbero.shared.core

enum class QueueClass(internal val priority: Int) {
    CONTROL(0),
    TEXT(1),
    FILE_CONTROL(2),
    MEDIA_PREVIEW(3),
    FILE_CHUNK(4),
}
