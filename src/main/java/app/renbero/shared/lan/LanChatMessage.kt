/*
 * Defines the four kinds of LAN direct chat message: plain text, structured text, chat action and
 * delivery acknowledgement, all sharing ids, a timestamp and a signature. Each constructor copies
 * the array arguments it receives and then validates them: the common checks through
 * requireLanChatCommon, then checks specific to its type. LanChatCodec relies on these
 * constructors, so a decoded message exists only if it passes the same checks as one built
 * locally.
 */
package app.renbero.shared.lan

import app.renbero.shared.chat.ChatActionCodec
import app.renbero.shared.chat.StructuredChatTextCodec

/** Signed LAN direct chat message. */
sealed interface LanChatMessage {
    val messageId: ByteArray
    val senderPeerId: ByteArray
    val recipientPeerId: ByteArray
    /** Sender timestamp in milliseconds. */
    val timestampMs: Long
    val signature: ByteArray

    class Text(
        messageId: ByteArray,
        senderPeerId: ByteArray,
        recipientPeerId: ByteArray,
        override val timestampMs: Long,
        val text: String,
        signature: ByteArray,
    ) : LanChatMessage {
        /**
         * Arrays are copied, so later changes to the caller's arrays do not alter this message.
         */
        override val messageId = messageId.copyOf()
        override val senderPeerId = senderPeerId.copyOf()
        override val recipientPeerId = recipientPeerId.copyOf()
        override val signature = signature.copyOf()

        init {
            // The init block comes after the property initializers, so the copied arrays are
            // already set when this is checked.
            requireLanChatCommon(this)
            val encoded = text.encodeToByteArray(); require(encoded.size in 1..LAN_CHAT_MAX_TEXT_BYTES)
            // The round trip rejects strings that UTF-8 cannot represent exactly, such as lone
            // surrogates, which encodeToByteArray would otherwise replace.
            require(encoded.decodeToString(throwOnInvalidSequence = true) == text)
        }
    }

    class StructuredText(
        messageId: ByteArray,
        senderPeerId: ByteArray,
        recipientPeerId: ByteArray,
        override val timestampMs: Long,
        val encodedText: ByteArray,
        signature: ByteArray,
    ) : LanChatMessage {
        override val messageId = messageId.copyOf()
        override val senderPeerId = senderPeerId.copyOf()
        override val recipientPeerId = recipientPeerId.copyOf()
        override val signature = signature.copyOf()

        init {
            requireLanChatCommon(this)
            // The payload is accepted only if StructuredChatTextCodec can decode it; the decoded
            // value itself is not kept.
            requireNotNull(StructuredChatTextCodec.decode(encodedText)) {
                "invalid canonical structured text"
            }
        }
    }

    class Action(
        messageId: ByteArray,
        senderPeerId: ByteArray,
        recipientPeerId: ByteArray,
        override val timestampMs: Long,
        val encodedAction: ByteArray,
        signature: ByteArray,
    ) : LanChatMessage {
        override val messageId = messageId.copyOf()
        override val senderPeerId = senderPeerId.copyOf()
        override val recipientPeerId = recipientPeerId.copyOf()
        override val signature = signature.copyOf()

        init {
            requireLanChatCommon(this)
            val event = requireNotNull(ChatActionCodec.decode(encodedAction)) {
                "invalid canonical chat action"
            }
            // The embedded event must repeat the envelope's id, sender, recipient and timestamp,
            // so the outer fields cannot disagree with the signed action.
            require(event.eventId.contentEquals(messageId))
            require(event.actorPeerId.contentEquals(senderPeerId))
            require(event.recipientPeerId.contentEquals(recipientPeerId))
            require(event.timestampMs == timestampMs)
        }
    }

    /** Delivery acknowledgement; carries no payload. */
    class Ack(
        messageId: ByteArray,
        senderPeerId: ByteArray,
        recipientPeerId: ByteArray,
        override val timestampMs: Long,
        signature: ByteArray,
    ) : LanChatMessage {
        override val messageId = messageId.copyOf()
        override val senderPeerId = senderPeerId.copyOf()
        override val recipientPeerId = recipientPeerId.copyOf()
        override val signature = signature.copyOf()
        /**
         * An Ack is checked only by the common rules, because it has no payload to validate.
         */
        init { requireLanChatCommon(this) }
    }
}
