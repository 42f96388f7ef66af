/*
 * Frames LAN application messages as a magic prefix, a version byte, a type byte and a
 * type-specific payload. Each builder checks its payload before framing: fixed lengths for
 * identity and pairing confirmation, a successful decode by the matching codec for file, chat and
 * circle payloads. decode reverses the framing and returns null rather than throwing on any
 * mismatch. Its results are LanApplicationMessage instances whose constructors repeat the same
 * checks, so embedded payloads are decoded twice on the receive path.
 */
package app.renbero.shared.lan

import app.renbero.shared.circle.CircleTransportCodec
import app.renbero.shared.file.FileProtocolCodec

object LanApplicationCodec {
    /**
     * Compared byte for byte against the start of every incoming frame.
     */
    private val magic = byteArrayOf(0x43, 0x4f, 0x41, 0x50)
    /**
     * Only frames carrying exactly this version decode; any other version byte gives null.
     */
    private const val VERSION: Byte = 1
    private const val IDENTITY: Byte = 1
    private const val FILE_PROTOCOL: Byte = 2
    private const val PAIRING_CONFIRMATION: Byte = 3
    private const val CHAT_PROTOCOL: Byte = 4
    private const val CIRCLE_PROTOCOL: Byte = 5

    // Header: magic, version byte, message type byte.
    private const val HEADER_BYTES = 6
    fun identity(signingPublicKey: ByteArray, proof: ByteArray): ByteArray {
        require(signingPublicKey.size == LanApplicationMessage.SIGNING_PUBLIC_KEY_BYTES)
        require(proof.size == LanApplicationMessage.SIGNATURE_BYTES)
        // Frame length is 6 + 32 + 64 = 102 bytes.
        return magic + byteArrayOf(VERSION, IDENTITY) + signingPublicKey + proof
    }

    fun file(encoded: ByteArray): ByteArray {
        // The payload is decoded only to validate it; the original bytes are framed unchanged.
        require(FileProtocolCodec.decode(encoded) != null) { "invalid file protocol payload" }
        return magic + byteArrayOf(VERSION, FILE_PROTOCOL) + encoded
    }

    fun pairingConfirmation(transcriptSha256: ByteArray, signature: ByteArray): ByteArray {
        require(transcriptSha256.size == LanApplicationMessage.TRANSCRIPT_HASH_BYTES)
        require(signature.size == LanApplicationMessage.SIGNATURE_BYTES)
        // Also 6 + 32 + 64 = 102 bytes.
        return magic + byteArrayOf(VERSION, PAIRING_CONFIRMATION) + transcriptSha256 + signature
    }

    fun chat(encoded: ByteArray): ByteArray {
        require(LanChatCodec.decode(encoded) != null) { "invalid LAN chat protocol payload" }
        return magic + byteArrayOf(VERSION, CHAT_PROTOCOL) + encoded
    }

    fun circle(encoded: ByteArray): ByteArray {
        require(CircleTransportCodec.decode(encoded) != null) { "invalid Circle transport payload" }
        return magic + byteArrayOf(VERSION, CIRCLE_PROTOCOL) + encoded
    }

    fun decode(raw: ByteArray): LanApplicationMessage? {
        // The size check comes first so copyOfRange cannot throw on short input; a frame of
        // exactly 6 bytes passes with an empty payload.
        if (raw.size < HEADER_BYTES || !raw.copyOfRange(0, magic.size).contentEquals(magic)) return null
        if (raw[magic.size] != VERSION) return null
        // A copy, so the returned message does not share the caller's array.
        val payload = raw.copyOfRange(HEADER_BYTES, raw.size)
        // A type byte outside the five known values falls to null.
        return when (raw[magic.size + 1]) {
            // Exactly 96 payload bytes are required; trailing extra bytes make the frame invalid
            // rather than ignored.
            IDENTITY -> if (payload.size == LanApplicationMessage.SIGNING_PUBLIC_KEY_BYTES + LanApplicationMessage.SIGNATURE_BYTES) {
                LanApplicationMessage.Identity(
                    signingPublicKey = payload.copyOfRange(0, LanApplicationMessage.SIGNING_PUBLIC_KEY_BYTES),
                    proof = payload.copyOfRange(LanApplicationMessage.SIGNING_PUBLIC_KEY_BYTES, payload.size),
                )
            } else null
            // The decoded value is discarded; only the raw payload is kept, and rejection by the
            // inner codec yields null.
            FILE_PROTOCOL -> FileProtocolCodec.decode(payload)?.let {
                LanApplicationMessage.FileProtocol(payload)
            }
            // Exactly 32 + 64 = 96 payload bytes.
            PAIRING_CONFIRMATION -> if (payload.size == LanApplicationMessage.TRANSCRIPT_HASH_BYTES + LanApplicationMessage.SIGNATURE_BYTES) {
                LanApplicationMessage.PairingConfirmation(
                    transcriptSha256 = payload.copyOfRange(0, LanApplicationMessage.TRANSCRIPT_HASH_BYTES),
                    signature = payload.copyOfRange(LanApplicationMessage.TRANSCRIPT_HASH_BYTES, payload.size),
                )
            } else null
            CHAT_PROTOCOL -> LanChatCodec.decode(payload)?.let {
                LanApplicationMessage.ChatProtocol(payload)
            }
            CIRCLE_PROTOCOL -> CircleTransportCodec.decode(payload)?.let {
                LanApplicationMessage.CircleProtocol(payload)
            }
            else -> null
        }
    }
}
