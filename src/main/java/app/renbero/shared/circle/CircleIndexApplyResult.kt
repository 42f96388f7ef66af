package app.renbero.shared.circle

/** Outcome of applying a peer sync-index delta. */
enum class CircleIndexApplyResult {
    /**
     * Only three outcomes exist, so an exhaustive when must handle each.
     */
    APPLIED,
    NO_CHANGE,
    CONFLICT,
}
