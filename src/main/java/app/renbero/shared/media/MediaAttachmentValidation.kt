package app.renbero.shared.media

object MediaAttachmentValidation {
    /** Hoechstzahl an Wellenform-Spitzenwerten. */
    const val MAX_WAVEFORM_PEAKS = 256

    /** Groesste zulaessige Breite bzw. Hoehe in Pixeln. */
    const val MAX_PIXEL_DIMENSION = 16_384

    /** Kleinste Kantenlaenge eines Videokreises in Pixeln. */
    const val MIN_CIRCLE_PIXELS = 240

    /** Groesste Kantenlaenge eines Videokreises in Pixeln. */
    const val MAX_CIRCLE_PIXELS = 1_080

    /** Hoechstdauer eines Videokreises. */
    const val MAX_CIRCLE_DURATION_MS = 60_000L

    /** Hoechstdauer eines Mediums (24 Stunden). */
    const val MAX_MEDIA_DURATION_MS = 24L * 60L * 60L * 1000L
}
