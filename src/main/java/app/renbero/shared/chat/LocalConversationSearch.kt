/*
 * filters a caller-supplied message list down to items matching every query term, newest first.
 * search does all query validation and ranking itself. It uses isBoundedCandidate only to drop
 * entries with a blank id or oversized text before any lowercasing or matching.
 */
package app.renbero.shared.chat

/** stateless case-insensitive AND search over retained local message metadata */
object LocalConversationSearch {
    const val MAX_QUERY_UTF8_BYTES: Int = 256
    const val MAX_TERMS: Int = 8
    const val MAX_RESULTS: Int = 50
    const val MAX_SCANNED_MESSAGES: Int = 500
    const val MAX_TEXT_UTF8_BYTES: Int = 64 * 1024
    const val MAX_ATTACHMENT_NAME_UTF8_BYTES: Int = 255

    fun search(
        items: List<LocalConversationSearchItem>,
        query: String,
        limit: Int = MAX_RESULTS,
    ): List<LocalConversationSearchItem> {
        // a limit outside 1..50 is a caller error and throws, while an unusable query only yields
        // an empty list.
        if (limit !in 1..MAX_RESULTS) throw IllegalArgumentException("invalid local search result limit")
        val queryByteCount = query.encodeToByteArray().size
        // the size is counted in utf-8 bytes before trimming, so a query of spaces passes here and
        // is rejected by the empty-terms check below.
        if (queryByteCount == 0 || queryByteCount > MAX_QUERY_UTF8_BYTES) return emptyList()
        val terms = query.trim().lowercase().split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
        if (terms.isEmpty() || terms.size > MAX_TERMS) return emptyList()
        // only the last 500 list positions are scanned, whatever their timestamps, so earlier
        // entries are never matched.
        return items.takeLast(MAX_SCANNED_MESSAGES).asSequence()
            .filterNot { it.deletedForEveryone }
            .filter(::isBoundedCandidate)
            .filter { item ->
                val visible = buildString {
                    append(item.text.lowercase())
                    item.attachmentDisplayName?.let {
                        append('\n')
                        append(it.lowercase())
                    }
                }
                // each term is a plain substring test, so "cat dog" matches "dogcatcher"; terms
                // contain no whitespace, so the newline keeps a term from spanning text and
                // attachment name.
                terms.all(visible::contains)
            }
            .sortedWith(compareByDescending<LocalConversationSearchItem> { it.timestampMs }
                .thenByDescending { it.messageId })
            .take(limit)
            .toList()
    }

    private fun isBoundedCandidate(item: LocalConversationSearchItem): Boolean =
        item.messageId.isNotBlank() &&
            item.text.encodeToByteArray().size <= MAX_TEXT_UTF8_BYTES &&
            (item.attachmentDisplayName?.encodeToByteArray()?.size ?: 0) <= MAX_ATTACHMENT_NAME_UTF8_BYTES
}
