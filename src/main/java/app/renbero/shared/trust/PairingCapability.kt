/*
 * Lists pairing capabilities with the bit each sets in PairingQrCodec's mask.
 */
package app.renbero.shared.trust

enum class PairingCapability(val bit: Int) {
    TEXT(0),
    UNIVERSAL_FILES(1),
    CIRCLES(2),
    RICH_MEDIA(3),
    OFFLINE_TRANSCRIPTION(4),
    DELEGATED_DEVICE(5),
}
