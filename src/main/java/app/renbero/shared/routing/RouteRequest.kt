package app.renbero.shared.routing

data class RouteRequest(
    val contentClass: ContentClass,
    val byteCount: Long,
    /** Allows delayed delivery through the encrypted mailbox. */
    val asynchronousDeliveryAllowed: Boolean = true,
    /** Skips the metered and constrained size checks for file-like content. */
    val allowMeteredOverride: Boolean = false,
) {
    /**
     * Negative sizes are rejected so that threshold and quota comparisons stay meaningful.
     */
    init {
        require(byteCount >= 0) { "byteCount must be non-negative" }
    }

    val isFileLike: Boolean
        get() = contentClass == ContentClass.AUDIO_IMAGE || contentClass == ContentClass.FILE_VIDEO

    val isTextLike: Boolean
        get() = contentClass == ContentClass.CONTROL || contentClass == ContentClass.TEXT || contentClass == ContentClass.PREVIEW
}
