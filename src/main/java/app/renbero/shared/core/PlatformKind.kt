/*
 * Operating platforms a device may report in its capabilities.
 */
package app.renbero.shared.core

enum class PlatformKind {
    ANDROID,
    IOS,
    MACOS,
    WINDOWS,
    WEB
}
