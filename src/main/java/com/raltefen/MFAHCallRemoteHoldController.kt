/*
 * Ties a remote-hold state to one room and one local/remote user pair: receive passes sequenced
 * incoming hold events into it, and createOutgoing builds this user's own hold event for the
 * remote user.
 */
package com.raltefen

class MFAHCallRemoteHoldController(
    private val roomId: String,
    private val localUserId: String,
    private val remoteUserId: String
) {
    private val state = MFAHRemoteHoldState(roomId, localUserId, remoteUserId)

    fun receive(event: MFAHCallHoldProtocol.Event, sequence: Long): Boolean =
        state.apply(event, sequence)

    fun isHeld(): Boolean = state.isRemoteHoldingMe

    fun statusMessage(): String? = state.message()

    fun createOutgoing(held: Boolean): MFAHCallHoldProtocol.Event? =
        MFAHCallHoldProtocol.create(
            roomId,
            localUserId,
            remoteUserId,
            held
        )
}
