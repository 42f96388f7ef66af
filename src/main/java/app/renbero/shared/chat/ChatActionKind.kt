/*
 * Lists the action types with the one-byte codes that go in the wire header.
 */
package app.renbero.shared.chat

enum class ChatActionKind(val wire: Int) {
    REACTION_SET(1),
    REACTION_REMOVE(2),
    EDIT_TEXT(3),
    DELETE_FOR_EVERYONE(4),
    PIN_STATE(5),
    DISAPPEARING_POLICY(6);

    companion object {
        /**
         * Returns null for any code not listed, and decode treats that as a rejection.
         */
        fun fromWire(value: Int): ChatActionKind? = entries.firstOrNull { it.wire == value }
    }
}
