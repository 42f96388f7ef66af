/*
 * Named product capabilities, plain values with no attached data.
 */
package app.renbero.shared.core

enum class ProductFeature {
    TEXT,
    UNIVERSAL_FILES,
    CIRCLES,
    RICH_MEDIA,
    VIDEO_CIRCLES,
    OFFLINE_TRANSCRIPTION,
    DELEGATED_DEVICES,
}
