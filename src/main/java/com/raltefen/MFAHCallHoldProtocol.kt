/*
 * Builds and checks hold and resume signals between two distinct participants in a room. create
 * maps a held flag to a HOLD or RESUME event, and isValid re-checks an event from elsewhere.
 */
package com.raltefen

object MFAHCallHoldProtocol {
    const val HOLD = "HOLD"
    const val RESUME = "RESUME"
    const val HELD_MESSAGE = "You are on hold"

    data class Event(
        val roomId: String,
        val senderId: String,
        val recipientId: String,
        val type: String,
    )

    fun create(
        roomId: String,
        senderId: String,
        recipientId: String,
        held: Boolean,
    ): Event? {
        /**
         * Blank ids, or a sender equal to the recipient, give null instead of an event.
         */
        return if (
            roomId.isBlank() ||
            senderId.isBlank() ||
            recipientId.isBlank() ||
            senderId == recipientId
        ) {
            null
        } else {
            Event(roomId, senderId, recipientId, if (held) HOLD else RESUME)
        }
    }

    /**
     * Also rejects any type other than the two constants, which a copied Event could carry.
     */
    fun isValid(event: Event): Boolean {
        return event.roomId.isNotBlank() &&
            event.senderId.isNotBlank() &&
            event.recipientId.isNotBlank() &&
            event.senderId != event.recipientId &&
            (event.type == HOLD || event.type == RESUME)
    }
}
