/*
 * Wire codes for the proof method, each stored in one byte.
 */
package app.renbero.shared.trust

enum class TrustProofMethod(val code: Int) {
    NONE(0),
    REMOTE_SAS(1),
    QR(2),
    DIRECT_CONSENT(3),
}
