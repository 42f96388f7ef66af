/*
 * Cancel reasons with integer codes 1 to 4; fromCode yields null for unknown codes.
 */
package app.renbero.shared.file

enum class FileCancelReason(val code: Int) {
    USER_CANCELLED(1),
    STORAGE_CLEARED(2),
    POLICY_CHANGED(3),
    SUPERSEDED(4);

    companion object {
        fun fromCode(code: Int): FileCancelReason? = entries.firstOrNull { it.code == code }
    }
}
