/*
 * Exposes a single shared coordinator and its waiting-call checks.
 */
package com.raltefen

/**
 * Facade over the shared two-call coordinator.
 */
internal object MFAHCallState {
    val coordinator = MFAHTwoCallCoordinator()

    fun snapshot(): MFAHTwoCallCoordinator.Snapshot = coordinator.snapshot()

    /**
     * True only when another room is active, nothing is held, and the waiting slot is empty or
     * holds this room. With A active and B waiting, B gives true and C gives false.
     */
    fun canReceiveWaiting(roomId: String): Boolean {
        val state = snapshot()
        return roomId.isNotBlank() &&
            state.activeRoomId != null &&
            roomId != state.activeRoomId &&
            roomId != state.heldRoomId &&
            state.heldRoomId == null &&
            (state.waitingRoomId == null || state.waitingRoomId == roomId)
    }

    fun registerWaiting(roomId: String): Boolean = coordinator.incoming(roomId)
    fun clearWaiting(roomId: String): Boolean = coordinator.declineWaiting(roomId)
}
