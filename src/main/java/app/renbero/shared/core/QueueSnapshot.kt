/*
 * Point-in-time scheduler counts: total items, total encoded bytes, and items per class.
 */
package app.renbero.shared.core

data class QueueSnapshot(
    val itemCount: Int,
    val encodedBytes: Long,
    val byClass: Map<QueueClass, Int>,
)
