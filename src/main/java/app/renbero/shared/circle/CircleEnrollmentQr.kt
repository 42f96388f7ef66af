/*
 * Pairs a pairing code text with a circle invite for one enrollment QR.
 */
package app.renbero.shared.circle

class CircleEnrollmentQr(
    val pairingCode: String,
    val invite: CircleInvite
)
