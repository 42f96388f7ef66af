/*
 * A non-empty run of consecutive chunk indexes.
 */
package app.renbero.shared.file

data class ChunkRange(
    val startIndex: Int,
    val count: Int,
) {
    init {
        require(startIndex >= 0) { "range start must be non-negative" }
        require(count > 0) { "range count must be positive" }
        // Summed as Long so the check itself cannot overflow Int.
        require(startIndex.toLong() + count <= Int.MAX_VALUE) { "range overflows" }
    }
}
