/*
 * Maps ack statuses to integer codes 1 to 5; fromCode returns null for any unmatched code.
 */
package app.renbero.shared.file

enum class FileAckStatus(val code: Int) {
    VERIFIED_COMPLETE(1),
    REJECTED(2),
    QUOTA_EXCEEDED(3),
    UNSAFE(4),
    EXPIRED(5);

    companion object {
        fun fromCode(code: Int): FileAckStatus? = entries.firstOrNull { it.code == code }
    }
}
