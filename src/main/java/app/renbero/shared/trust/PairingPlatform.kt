/*
 * Lists pairing platforms with the one-byte code PairingQrCodec writes and matches.
 */
package app.renbero.shared.trust

enum class PairingPlatform(val code: Int) {
    ANDROID(1), IOS(2), MACOS(3), WINDOWS(4), WEB(5)
}
