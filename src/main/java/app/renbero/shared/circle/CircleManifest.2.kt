package app.renbero.shared.circle

internal const val CIRCLE_ID_BYTES = 16

internal const val CIRCLE_ROOT_ID_BYTES = 32

internal const val CIRCLE_HASH_BYTES = 32

internal const val CIRCLE_MAX_MEMBERS = 20

internal const val CIRCLE_MAX_DEVICES_PER_MEMBER = 5

internal const val CIRCLE_MAX_SEALED_EPOCH_KEY_BYTES = 512

/**
 * Strict order also rejects duplicates. Empty and single-element lists count as sorted.
 */
internal fun isStrictlySorted(values: List<ByteArray>): Boolean =
    values.zipWithNext().all { (left, right) -> compareUnsigned(left, right) < 0 }

/**
 * Bytes compare as unsigned 0..255, so 0x80 sorts after 0x7F. On a shared prefix, the shorter
 * array sorts first.
 */
private fun compareUnsigned(left: ByteArray, right: ByteArray): Int {
    val comparedBytes = minOf(left.size, right.size)
    for (index in 0 until comparedBytes) {
        val result = (left[index].toInt() and 0xFF).compareTo(right[index].toInt() and 0xFF)
        if (result != 0) return result
    }
    return left.size.compareTo(right.size)
}

/**
 * Lowercase, two digits per byte; for example, 0x0A becomes "0a".
 */
internal fun ByteArray.toHex(): String =
    joinToString("") { it.toInt().and(0xFF).toString(16).padStart(2, '0') }
