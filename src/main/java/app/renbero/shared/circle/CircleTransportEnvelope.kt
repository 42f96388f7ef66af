/*
 * Pairs a transport kind with a private copy of the object bytes. The bytes are copied on
 * construction and on read, and equality compares their contents.
 */
package app.renbero.shared.circle

class CircleTransportEnvelope(
    val kind: CircleTransportKind,
    objectBytes: ByteArray,
) {
    private val bytes = objectBytes.copyOf()

    fun copyObjectBytes(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?): Boolean =
        other is CircleTransportEnvelope && kind == other.kind && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = 31 * kind.hashCode() + bytes.contentHashCode()
}
