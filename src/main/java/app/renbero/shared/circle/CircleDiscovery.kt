package app.renbero.shared.circle

const val CIRCLE_DISCOVERY_NONCE_BYTES = 16
/**
 * A discovery query is valid for 30,000 ms.
 */
const val CIRCLE_DISCOVERY_QUERY_VALIDITY_MS = 30_000L
/**
 * This limit counts UTF-8 bytes, so a label may hold fewer than 48 characters.
 */
const val CIRCLE_DISCOVERY_MAX_LABEL_BYTES = 48
const val CIRCLE_DISCOVERY_MAX_BUNDLE_BYTES = 4096

/** A label is valid when it is trimmed, short enough and free of control characters. */
internal fun validPublicLabel(value: String): Boolean =
    value == value.trim() &&
        value.encodeToByteArray().size <= CIRCLE_DISCOVERY_MAX_LABEL_BYTES &&
        value.none { it.code < 0x20 || it.code == 0x7f }
