/*
 * Tests LocalConversationSearch.search. Each query term must match either the message text or the
 * attachment name, regardless of case. Deleted items are skipped, and results run newest first.
 * Only the last 500 items are scanned, and malformed queries find nothing, while a limit above 50
 * throws.
 */
package app.renbero.shared.chat

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class LocalConversationSearchTest {
    private fun item(id: String, atMs: Long, text: String, attachment: String? = null, deleted: Boolean = false) =
        LocalConversationSearchItem(id, atMs, text, attachment, deleted)

    private fun ids(items: List<LocalConversationSearchItem>) = items.map { it.messageId }

    @Test
    fun `every term must match text or attachment name, newest first`() {
        val items = listOf(
            item("m1", 10, "Holiday photos", "beach.JPG"),
            item("m2", 30, "the beach was cold"),
            item("m3", 20, "photos of the beach"),
            item("m4", 40, "beach photos", deleted = true),
            item("m5", 30, "Beach and photos again"),
        )
        // The query is trimmed and split on runs of spaces. m2 lacks "photos", m4 is deleted, and
        // m1 matches "beach" only through its attachment name. The rest are ordered by atMs: m5
        // (30), m3 (20), then m1 (10).
        assertEquals(listOf("m5", "m3", "m1"), ids(LocalConversationSearch.search(items, "  BEACH   photos ")))
        // With limit 2 only the first two matches remain. m5 and m2 share atMs 30, and m4 is
        // excluded because it is deleted.
        assertEquals(listOf("m5", "m2"), ids(LocalConversationSearch.search(items, "beach", limit = 2)))
    }

    @Test
    fun `only the last 500 items are scanned`() {
        // The scan window is chosen by list position, not by timestamp. The "old" item has the
        // largest atMs, 999, but it sits before the last 500 items, so it is never found.
        val items = listOf(item("old", 999, "needle")) + List(500) { item("n$it", it.toLong(), "hay") }
        assertEquals(emptyList(), LocalConversationSearch.search(items, "needle"))
    }

    @Test
    fun `a bad query finds nothing and a bad limit throws`() {
        val items = listOf(item("m1", 1, "a b c d e f g h i"))
        // A blank query, a query of nine terms and a 257-character query each return an empty list
        // rather than throwing. Only a limit of 51 throws.
        assertEquals(emptyList(), LocalConversationSearch.search(items, "   "))
        assertEquals(emptyList(), LocalConversationSearch.search(items, "a b c d e f g h i"))
        assertEquals(emptyList(), LocalConversationSearch.search(items, "a".repeat(257)))
        assertFailsWith<IllegalArgumentException> { LocalConversationSearch.search(items, "a", limit = 51) }
    }
}
