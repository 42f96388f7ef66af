/*
 * Tests a priority scheduler for outbound work. Items leave by queue class and then by sequence. A
 * bounded queue makes room for a new item by evicting lower-class items and reports their ids.
 * Capacity counts both items and encoded bytes, an offer that cannot fit is refused without
 * disturbing what is queued, and snapshot reports counts per class.
 */
package app.renbero.shared.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PrioritySchedulerTest {
    private fun work(id: String, queueClass: QueueClass, bytes: Long, sequence: Long) =
        OutboundWork(id, queueClass, bytes, sequence)

    /**
     * Polls until the scheduler returns null, so draining also empties the queue.
     */
    private fun PriorityScheduler.drain(): List<String> = generateSequence { poll() }.map { it.id }.toList()

    @Test
    fun `work leaves by priority, then by sequence`() {
        val scheduler = PriorityScheduler()
        scheduler.offer(work("chunk", QueueClass.FILE_CHUNK, 10, 1))
        scheduler.offer(work("text-late", QueueClass.TEXT, 10, 5))
        scheduler.offer(work("control", QueueClass.CONTROL, 10, 9))
        scheduler.offer(work("text-early", QueueClass.TEXT, 10, 2))
        // Ids are unique across classes: a repeated id is refused even with a higher class and an
        // earlier sequence.
        assertEquals(OfferResult.Duplicate, scheduler.offer(work("chunk", QueueClass.CONTROL, 1, 0)))
        // CONTROL ranks above TEXT and TEXT above FILE_CHUNK; the two TEXT items leave by
        // sequence, 2 before 5.
        assertEquals(listOf("control", "text-early", "text-late", "chunk"), scheduler.drain())
        assertNull(scheduler.poll())
    }

    @Test
    fun `a full queue evicts lower classes by count and by bytes`() {
        val byCount = PriorityScheduler(maxItems = 2)
        byCount.offer(work("preview", QueueClass.MEDIA_PREVIEW, 10, 1))
        byCount.offer(work("chunk", QueueClass.FILE_CHUNK, 10, 2))
        // The full two-item queue evicts the FILE_CHUNK, not the MEDIA_PREVIEW, so chunks rank
        // below previews.
        assertEquals(OfferResult.Enqueued(listOf("chunk")), byCount.offer(work("text", QueueClass.TEXT, 10, 3)))

        val byBytes = PriorityScheduler(maxEncodedBytes = 100)
        byBytes.offer(work("chunk-1", QueueClass.FILE_CHUNK, 40, 1))
        byBytes.offer(work("chunk-2", QueueClass.FILE_CHUNK, 40, 2))
        byBytes.offer(work("preview", QueueClass.MEDIA_PREVIEW, 20, 3))
        // The queue holds 40 + 40 + 20 = 100 of 100 bytes. Fitting 70 needs 70 bytes freed, so
        // both chunks (80 bytes) go in the order they arrived, and the higher-class preview stays.
        assertEquals(
            OfferResult.Enqueued(listOf("chunk-1", "chunk-2")),
            byBytes.offer(work("control", QueueClass.FILE_CONTROL, 70, 4)),
        )
        // 20 + 70 = 90 bytes in 2 items; every class appears in the snapshot, with zero where none
        // are queued.
        assertEquals(QueueSnapshot(2, 90, QueueClass.entries.associateWith { 0 } + mapOf(
            QueueClass.FILE_CONTROL to 1,
            QueueClass.MEDIA_PREVIEW to 1,
        )), byBytes.snapshot())
    }

    @Test
    fun `capacity is refused when only equal or higher classes are queued, or the item exceeds the budget`() {
        val scheduler = PriorityScheduler(maxItems = 1, maxEncodedBytes = 100)
        scheduler.offer(work("text", QueueClass.TEXT, 10, 1))
        // Another TEXT item cannot evict one of its own class, and 101 bytes exceed the whole
        // 100-byte budget whatever the class.
        assertEquals(OfferResult.RejectedCapacity, scheduler.offer(work("other-text", QueueClass.TEXT, 10, 2)))
        assertEquals(OfferResult.RejectedCapacity, scheduler.offer(work("huge", QueueClass.CONTROL, 101, 3)))
        // A refused id is free again for a later offer.
        scheduler.remove("text")
        assertEquals(OfferResult.Enqueued(emptyList()), scheduler.offer(work("other-text", QueueClass.TEXT, 10, 2)))
    }

    @Test
    fun `a refused offer leaves what it would have evicted in place`() {
        val scheduler = PriorityScheduler(maxEncodedBytes = 1_000)
        scheduler.offer(work("text", QueueClass.TEXT, 600, 1))
        scheduler.offer(work("chunk", QueueClass.FILE_CHUNK, 300, 2))
        val before = scheduler.snapshot()
        // Fitting 500 into the 900 used bytes needs 400 freed, more than the chunk's 300, and the
        // TEXT item is not evicted for FILE_CONTROL; eviction is all or nothing, so the chunk
        // stays.
        assertEquals(OfferResult.RejectedCapacity, scheduler.offer(work("control", QueueClass.FILE_CONTROL, 500, 3)))
        assertEquals(before, scheduler.snapshot())
        assertEquals(listOf("text", "chunk"), scheduler.drain())
    }

    @Test
    fun `remove takes one item out by id`() {
        val scheduler = PriorityScheduler()
        scheduler.offer(work("text", QueueClass.TEXT, 10, 1))
        scheduler.offer(work("chunk", QueueClass.FILE_CHUNK, 30, 2))
        // remove returns the removed item, then null once the id is gone; the count and bytes
        // shrink to the text item's 1 and 10.
        assertEquals("chunk", scheduler.remove("chunk")?.id)
        assertNull(scheduler.remove("chunk"))
        assertEquals(1, scheduler.snapshot().itemCount)
        assertEquals(10L, scheduler.snapshot().encodedBytes)
    }
}
