/*
 * One queued outgoing item; construction throws IllegalArgumentException unless the id is
 * non-blank and at most 160 characters, the size is positive and the sequence is non-negative.
 */
package app.renbero.shared.core

data class OutboundWork(
    val id: String,
    val queueClass: QueueClass,
    val encodedBytes: Long,
    val sequence: Long
) {
    init {
        require(id.isNotBlank() && id.length <= 160) { "invalid work id" }
        require(encodedBytes > 0) { "encodedBytes must be positive" }
        require(sequence >= 0) { "sequence must not be negative" }
    }
}
