/*
 * Holds a fixed-length device serial as a private copy and compares by content, so equal serials
 * match as map keys and set members.
 */
package app.renbero.shared.trust

class DeviceSerial(bytes: ByteArray) {
    private val value = bytes.copyOf()

    init {
        require(value.size == DEVICE_SERIAL_BYTES) { "invalid device serial" }
    }

    fun copyBytes(): ByteArray = value.copyOf()

    override fun equals(other: Any?): Boolean =
        other is DeviceSerial && value.contentEquals(other.value)

    override fun hashCode(): Int = value.contentHashCode()
}
