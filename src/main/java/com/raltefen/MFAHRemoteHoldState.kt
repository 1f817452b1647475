/*
 * Tracks whether the remote participant in one room has put the local user on hold. apply accepts
 * an event only when it passes protocol validation, matches this room and the remote-to-local
 * direction, and carries a strictly newer sequence. The last accepted event sets the flag read by
 * isRemoteHoldingMe and message.
 */
package com.raltefen

class MFAHRemoteHoldState(
    private val roomId: String,
    private val localUserId: String,
    private val remoteUserId: String
) {
    private var remoteHolding = false
    private var lastSequence = 0L

    init {
        require(roomId.isNotBlank())
        require(localUserId.isNotBlank())
        require(remoteUserId.isNotBlank())
        require(localUserId != remoteUserId)
    }

    val isRemoteHoldingMe: Boolean
        get() = remoteHolding

    fun apply(event: MFAHCallHoldProtocol.Event, sequence: Long): Boolean {
        if (!MFAHCallHoldProtocol.isValid(event)) return false
        if (event.roomId != roomId) return false
        if (event.recipientId != localUserId) return false
        if (event.senderId != remoteUserId) return false
        // Sequences must be positive and strictly increasing. After 5 is accepted, a repeated 5 or
        // a late 3 is rejected.
        if (sequence <= 0L || sequence <= lastSequence) return false
        lastSequence = sequence
        // Any accepted type other than "HOLD" clears the hold.
        remoteHolding = event.type == "HOLD"
        return true
    }

    fun message(): String? = if (remoteHolding) "You are on hold" else null
}
