/*
 * Typed forms of the messages LanApplicationCodec frames, each checking its arguments in an init
 * block, so no instance holds an ill-sized key, signature or hash or a payload its codec rejects.
 * The fixed sizes live in the companion and are shared with the codec.
 */
package app.renbero.shared.lan

import app.renbero.shared.circle.CircleTransportCodec
import app.renbero.shared.file.FileProtocolCodec

sealed interface LanApplicationMessage {
    /**
     * Plain classes, not data classes, so equals compares identity and the stored arrays are the
     * ones passed in.
     */
    class Identity(val signingPublicKey: ByteArray, val proof: ByteArray) : LanApplicationMessage {
        init {
            require(signingPublicKey.size == SIGNING_PUBLIC_KEY_BYTES)
            require(proof.size == SIGNATURE_BYTES)
        }
    }

    /**
     * Construction runs FileProtocolCodec.decode and throws IllegalArgumentException when it
     * returns null.
     */
    class FileProtocol(val encoded: ByteArray) : LanApplicationMessage {
        init {
            require(FileProtocolCodec.decode(encoded) != null) { "invalid file protocol payload" }
        }
    }

    class PairingConfirmation(
        val transcriptSha256: ByteArray,
        val signature: ByteArray,
    ) : LanApplicationMessage {
        init {
            require(transcriptSha256.size == TRANSCRIPT_HASH_BYTES)
            require(signature.size == SIGNATURE_BYTES)
        }
    }

    class ChatProtocol(val encoded: ByteArray) : LanApplicationMessage {
        init {
            require(LanChatCodec.decode(encoded) != null) { "invalid LAN chat protocol payload" }
        }
    }

    class CircleProtocol(val encoded: ByteArray) : LanApplicationMessage {
        init {
            require(CircleTransportCodec.decode(encoded) != null) { "invalid Circle transport payload" }
        }
    }

    /**
     * Sizes in bytes: 32-byte key and hash, 64-byte signature.
     */
    companion object {
        const val SIGNING_PUBLIC_KEY_BYTES = 32
        const val SIGNATURE_BYTES = 64
        const val TRANSCRIPT_HASH_BYTES = 32
    }
}
