/*
 * Possible outcomes of offering work to a queue, including the ids of evicted items.
 */
package app.renbero.shared.core

sealed interface OfferResult {
    data class Enqueued(val evictedIds: List<String>) : OfferResult
    data object Duplicate : OfferResult
    data object RejectedCapacity : OfferResult
}
