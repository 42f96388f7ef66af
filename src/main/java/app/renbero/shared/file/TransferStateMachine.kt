/*
 * Validates and applies lifecycle changes to a durable transfer record. transition accepts a
 * target that is either the current lifecycle or one listed by allowedTargets, refuses a timestamp
 * earlier than the stored one, and builds a fresh state from the given lifecycle, failure and
 * time. allowedTargets is the single table of legal moves; CANCELLED and EXPIRED have no outgoing
 * moves, so once reached only same-state rewrites pass.
 */
package app.renbero.shared.file

object TransferStateMachine {
    fun transition(
        current: DurableTransferState,
        lifecycle: TransferLifecycle,
        nowMs: Long,
        failure: TransferFailure = TransferFailure.NONE,
    ): DurableTransferState {
        // Staying in the same lifecycle always passes, even for terminal states: current CANCELLED
        // with target CANCELLED is accepted although allowedTargets(CANCELLED) is empty, which
        // lets a record be re-stamped.
        require(lifecycle == current.lifecycle || lifecycle in allowedTargets(current.lifecycle)) {
            "invalid transfer transition ${current.lifecycle} -> $lifecycle"
        }
        // Equal times are accepted; require throws IllegalArgumentException on either failed
        // check.
        require(nowMs >= current.updatedAtMs) { "transfer time moved backwards" }
        // failure defaults to NONE, so an earlier failure is dropped unless the caller passes it
        // again.
        return DurableTransferState(lifecycle = lifecycle, failure = failure, updatedAtMs = nowMs)
    }

    fun allowedTargets(lifecycle: TransferLifecycle): Set<TransferLifecycle> = when (lifecycle) {
        // PREPARING cannot jump straight to TRANSFERRING; it must pass through WAITING_ROUTE or
        // WAITING_ACCEPT first.
        TransferLifecycle.PREPARING -> setOf(TransferLifecycle.WAITING_ROUTE, TransferLifecycle.WAITING_ACCEPT, TransferLifecycle.CANCELLED, TransferLifecycle.FAILED)
        TransferLifecycle.WAITING_ACCEPT -> setOf(TransferLifecycle.WAITING_ROUTE, TransferLifecycle.TRANSFERRING, TransferLifecycle.CANCELLED, TransferLifecycle.FAILED, TransferLifecycle.EXPIRED)
        TransferLifecycle.WAITING_ROUTE -> setOf(TransferLifecycle.WAITING_ACCEPT, TransferLifecycle.TRANSFERRING, TransferLifecycle.PAUSED, TransferLifecycle.CANCELLED, TransferLifecycle.FAILED, TransferLifecycle.EXPIRED)
        TransferLifecycle.TRANSFERRING -> setOf(TransferLifecycle.WAITING_ACCEPT, TransferLifecycle.WAITING_ROUTE, TransferLifecycle.VERIFYING, TransferLifecycle.PAUSED, TransferLifecycle.CANCELLED, TransferLifecycle.FAILED, TransferLifecycle.EXPIRED)
        // Once verifying, a transfer can no longer be paused or cancelled, only finished, failed
        // or expired.
        TransferLifecycle.VERIFYING -> setOf(TransferLifecycle.COMPLETED, TransferLifecycle.FAILED, TransferLifecycle.EXPIRED)
        // PAUSED has no direct move to FAILED.
        TransferLifecycle.PAUSED -> setOf(TransferLifecycle.WAITING_ROUTE, TransferLifecycle.WAITING_ACCEPT, TransferLifecycle.TRANSFERRING, TransferLifecycle.CANCELLED, TransferLifecycle.EXPIRED)
        TransferLifecycle.FAILED -> setOf(TransferLifecycle.WAITING_ROUTE, TransferLifecycle.WAITING_ACCEPT, TransferLifecycle.EXPIRED, TransferLifecycle.CANCELLED)
        // COMPLETED can only be downgraded to FAILED.
        TransferLifecycle.COMPLETED -> setOf(TransferLifecycle.FAILED)
        TransferLifecycle.CANCELLED,
        TransferLifecycle.EXPIRED,
        -> emptySet()
    }
}
