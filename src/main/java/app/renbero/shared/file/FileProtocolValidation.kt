/*
 * Holds the protocol's size, count and lifetime limits and the checks built on them: chunk
 * counting, display-name and MIME rules, and ordering of chunk range lists. Each check throws
 * IllegalArgumentException via require on failure.
 */
package app.renbero.shared.file

object FileProtocolValidation {
    const val MIN_CHUNK_BYTES = 1024
    const val MAX_CHUNK_BYTES = 48 * 1024
    const val MIN_SEALED_CHUNK_BYTES = 16
    /**
     * A sealed chunk may be up to 16 bytes longer than the largest plain chunk, giving 49168.
     */
    const val MAX_SEALED_CHUNK_BYTES = MAX_CHUNK_BYTES + 16
    const val MAX_NAME_UTF8_BYTES = 255
    const val MAX_MIME_BYTES = 127
    const val MAX_RANGES = 1024
    /**
     * 30 days in milliseconds.
     */
    const val MAX_LIFETIME_MS = 30L * 24L * 60L * 60_000L
    const val MAX_FILE_BYTES = 2_147_483_648L

    fun chunkCount(byteCount: Long, chunkSize: Int): Int {
        require(byteCount in 0..MAX_FILE_BYTES) { "file exceeds protocol beta limit" }
        require(chunkSize in MIN_CHUNK_BYTES..MAX_CHUNK_BYTES) { "invalid chunk size" }
        if (byteCount == 0L) return 0
        // Ceiling division: 100000 bytes at 49152 per chunk gives (99999 / 49152) + 1 = 3 chunks.
        // An empty file returns 0 earlier.
        val count = ((byteCount - 1L) / chunkSize) + 1L
        require(count <= Int.MAX_VALUE) { "too many chunks" }
        return count.toInt()
    }

    fun requireSafeDisplayName(name: String) {
        val bytes = name.encodeToByteArray()
        // Length is counted in UTF-8 bytes, so 200 two-byte characters (400 bytes) are rejected.
        require(bytes.size in 1..MAX_NAME_UTF8_BYTES) { "invalid display name length" }
        require(name.none { it == '\u0000' || it == '/' || it == '\\' }) { "display name contains a path" }
        // Only these exact names are refused; other dotted names such as "..." pass.
        require(name != "." && name != "..") { "display name contains traversal" }
    }

    fun requireMime(mime: String) {
        val bytes = mime.encodeToByteArray()
        require(bytes.size in 1..MAX_MIME_BYTES) { "invalid MIME length" }
        // Every byte must be in 0x21..0x7e, so spaces and parameters fail: "text/plain" passes,
        // "text/plain; charset=utf-8" does not.
        require(bytes.all { it.toInt() in 0x21..0x7e }) { "MIME must be printable ASCII" }
        require('/' in mime) { "MIME must contain type/subtype" }
    }

    fun requireRanges(ranges: List<ChunkRange>) {
        require(ranges.size <= MAX_RANGES) { "too many ranges" }
        // previousEnd is the last index covered so far, kept as Long so start + count cannot
        // overflow Int. Example: (0,5) then (5,2) passes because 5 > 4, while (0,5) then (4,1)
        // fails.
        var previousEnd = -1L
        ranges.forEach { range ->
            require(range.startIndex > previousEnd) { "ranges overlap or are unsorted" }
            previousEnd = range.startIndex.toLong() + range.count - 1L
        }
    }
}
