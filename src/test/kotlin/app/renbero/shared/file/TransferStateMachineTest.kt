/*
 * Checks TransferStateMachine.transition, which takes a DurableTransferState, a target lifecycle,
 * a time and an optional failure, and returns a new state or throws IllegalArgumentException.
 * allowedTargets lists the legal moves, and the state's constructor ties failures to lifecycles.
 */
package app.renbero.shared.file

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TransferStateMachineTest {
    @Test
    fun `a transfer moves through its whole lifecycle`() {
        var state = DurableTransferState(TransferLifecycle.PREPARING, updatedAtMs = 0)
        // PAUSED may return to TRANSFERRING. Each step stamps updatedAtMs with its own time, so
        // the step at index 5 leaves 50.
        listOf(
            TransferLifecycle.WAITING_ACCEPT,
            TransferLifecycle.TRANSFERRING,
            TransferLifecycle.PAUSED,
            TransferLifecycle.TRANSFERRING,
            TransferLifecycle.VERIFYING,
            TransferLifecycle.COMPLETED,
        ).forEachIndexed { index, next -> state = TransferStateMachine.transition(state, next, nowMs = index * 10L) }
        assertEquals(DurableTransferState(TransferLifecycle.COMPLETED, updatedAtMs = 50), state)
    }

    @Test
    fun `refused moves, time going backwards and terminal states`() {
        val verifying = DurableTransferState(TransferLifecycle.VERIFYING, updatedAtMs = 100)
        // VERIFYING cannot move to PAUSED, and a time of 99 before the stored 100 throws.
        assertFailsWith<IllegalArgumentException> { TransferStateMachine.transition(verifying, TransferLifecycle.PAUSED, 200) }
        assertFailsWith<IllegalArgumentException> { TransferStateMachine.transition(verifying, TransferLifecycle.COMPLETED, 99) }
        // CANCELLED is terminal with no targets, whereas EXPIRED may be re-entered to refresh its
        // time while it keeps its failure.
        assertEquals(emptySet(), TransferStateMachine.allowedTargets(TransferLifecycle.CANCELLED))
        val expired = DurableTransferState(TransferLifecycle.EXPIRED, TransferFailure.EXPIRED, 5)
        assertEquals(expired.copy(updatedAtMs = 6), TransferStateMachine.transition(expired, TransferLifecycle.EXPIRED, 6, TransferFailure.EXPIRED))
    }

    @Test
    fun `only failed, expired, waiting and paused lifecycles keep a failure`() {
        val failed = TransferStateMachine.transition(
            DurableTransferState(TransferLifecycle.TRANSFERRING, updatedAtMs = 0),
            TransferLifecycle.WAITING_ROUTE,
            1,
            TransferFailure.ROUTE_UNAVAILABLE,
        )
        assertEquals(TransferFailure.ROUTE_UNAVAILABLE, failed.failure)
        // Leaving WAITING_ROUTE for TRANSFERRING resets the failure to NONE, and passing a failure
        // along with TRANSFERRING throws.
        assertEquals(TransferFailure.NONE, TransferStateMachine.transition(failed, TransferLifecycle.TRANSFERRING, 2).failure)
        assertFailsWith<IllegalArgumentException> {
            TransferStateMachine.transition(failed, TransferLifecycle.TRANSFERRING, 2, TransferFailure.IO_FAILURE)
        }
        // EXPIRED must carry a failure, so pairing it with NONE is refused at construction.
        assertFailsWith<IllegalArgumentException> { DurableTransferState(TransferLifecycle.EXPIRED, TransferFailure.NONE, 0) }
    }
}
