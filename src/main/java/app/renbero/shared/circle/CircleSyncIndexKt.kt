@file:JvmName("CircleSyncIndexKt")

package app.renbero.shared.circle

const val CIRCLE_INDEX_OBJECT_ID_BYTES = 16

const val CIRCLE_INDEX_NONCE_BYTES = 12

const val CIRCLE_INDEX_MAX_ENTRIES = 512

const val CIRCLE_INDEX_MAX_SEALED_BYTES = 64 * 1024

/**
 * This is strict, so a duplicate returns false. An empty or one-item list returns true.
 */
internal fun indexStrictlySorted(values: List<ByteArray>): Boolean =
    values.zipWithNext().all { (left, right) -> indexCompareUnsigned(left, right) < 0 }

/**
 * Bytes compare as 0..255, so 0x80 sorts after 0x7f. When one array is a prefix of the other, the
 * shorter sorts first.
 */
internal fun indexCompareUnsigned(left: ByteArray, right: ByteArray): Int {
    val count = minOf(left.size, right.size)
    for (index in 0 until count) {
        val comparison = (left[index].toInt() and 0xff).compareTo(right[index].toInt() and 0xff)
        if (comparison != 0) return comparison
    }
    return left.size.compareTo(right.size)
}
