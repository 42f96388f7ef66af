@file:JvmName("CircleEpochKeyRequestKt")

package app.renbero.shared.circle

/**
 * Both the request constructor and the codec read exactly this many nonce bytes.
 */
internal const val CIRCLE_EPOCH_KEY_REQUEST_NONCE_BYTES = 16

/** Oldest accepted request age: seven days. */
internal const val CIRCLE_EPOCH_KEY_REQUEST_MAX_AGE_MS = 7L * 24L * 60L * 60L * 1_000L

/** Tolerated clock skew for requests dated in the future: five minutes. */
internal const val CIRCLE_EPOCH_KEY_REQUEST_MAX_FUTURE_SKEW_MS = 5L * 60L * 1_000L
