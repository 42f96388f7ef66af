/*
 * Turns a CircleIndexDelta into a fixed-layout byte string and back. encode writes the header,
 * then one fixed-size record per entry in list order. decode reads the same fields in the same
 * order and rebuilds the delta through its validating constructors. Any mismatch makes decode
 * return null instead of throwing: a wrong magic or version, an unknown kind or state, too many
 * entries, bad field values, unsorted ids or leftover bytes.
 */
package app.renbero.shared.circle

import app.renbero.shared.trust.DEVICE_SERIAL_BYTES
import app.renbero.shared.trust.DeviceSerial

/** Canonical encoder/decoder for [CircleIndexDelta]. */
object CircleIndexDeltaCodec {
    private const val MAGIC_1 = 0x43
    private const val MAGIC_2 = 0x49
    private const val VERSION = 1

    // magic (2), version (1), circle id (16), epoch (8), sender (16), entry count (2)
    private const val HEADER_BYTES = 45

    // object id (16), author (16), revision (8), modified at (8), kind (1), state (1), content hash (32)
    private const val ENTRY_BYTES = 82

    fun encode(delta: CircleIndexDelta): ByteArray {
        // The capacity is exact: the header plus 82 bytes per entry, so a delta with 2 entries
        // gives 45 + 164 = 209 bytes.
        val writer = IndexWriter(HEADER_BYTES + delta.entries.size * ENTRY_BYTES)
        writer.u8(MAGIC_1)
        writer.u8(MAGIC_2)
        writer.u8(VERSION)
        writer.bytes(delta.circleId.copyBytes())
        writer.i64(delta.epoch)
        writer.bytes(delta.senderDeviceSerial.copyBytes())
        writer.u16(delta.entries.size)

        // Entries are written in list order, which the delta constructor already required to be
        // strictly sorted by object id, so the output is canonical.
        delta.entries.forEach { entry ->
            writer.bytes(entry.objectId.copyBytes())
            writer.bytes(entry.authorDeviceSerial.copyBytes())
            writer.i64(entry.revision)
            writer.i64(entry.modifiedAtMs)
            writer.u8(entry.kind.wire)
            writer.u8(entry.state.wire)
            writer.bytes(entry.copyContentHash())
        }
        return writer.result()
    }

    fun decode(raw: ByteArray): CircleIndexDelta? =
        try {
            val reader = IndexReader(raw)
            if (reader.u8() != MAGIC_1 || reader.u8() != MAGIC_2 || reader.u8() != VERSION) {
                return null
            }
            val circleId = CircleId(reader.bytes(CIRCLE_ID_BYTES))
            val epoch = reader.i64()
            val sender = DeviceSerial(reader.bytes(DEVICE_SERIAL_BYTES))
            val count = reader.u16()
            // A count above the entry limit is rejected before the list is allocated.
            if (count !in 0..CIRCLE_INDEX_MAX_ENTRIES) {
                return null
            }

            val entries = MutableList(count) {
                val objectId = CircleIndexObjectId(
                    reader.bytes(CIRCLE_INDEX_OBJECT_ID_BYTES),
                )
                val author = DeviceSerial(
                    reader.bytes(DEVICE_SERIAL_BYTES),
                )
                val revision = reader.i64()
                val modifiedAt = reader.i64()
                // MutableList is inline, so this return exits decode itself with null when the
                // wire value is unknown.
                val kind = CircleIndexKind.fromWire(reader.u8()) ?: return null
                val state = CircleIndexState.fromWire(reader.u8()) ?: return null
                CircleIndexEntry(
                    objectId,
                    author,
                    revision,
                    modifiedAt,
                    kind,
                    state,
                    reader.bytes(CIRCLE_HASH_BYTES),
                )
            }
            // Trailing bytes after the last entry reject the input, which keeps one valid encoding
            // per delta.
            if (!reader.isAtEnd) {
                return null
            }

            // This constructor re-checks the epoch, entry count and sort order; a failed check
            // throws IllegalArgumentException, which is caught below.
            CircleIndexDelta(circleId, epoch, sender, entries)
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }
}
