/*
 * Tracks room ids in three slots and moves them between slots on start, incoming, answer, decline,
 * switch and end. Every method holds the object monitor, so a snapshot is never taken halfway
 * through a move. An invite can wait only beside an active call with nothing held. Answering it
 * parks the active call in hold, and ending the active call promotes the held one.
 */
package com.raltefen

/** State machine for one active call, one held call, and one waiting invite. */
internal class MFAHTwoCallCoordinator {
    data class Snapshot(
        val activeRoomId: String?,
        val heldRoomId: String?,
        val waitingRoomId: String?
    )

    private var activeId: String? = null
    private var heldId: String? = null
    private var waitingId: String? = null

    @Synchronized fun snapshot(): Snapshot =
        Snapshot(activeId, heldId, waitingId)

    @Synchronized fun start(roomId: String): Boolean {
        if (roomId.isBlank()) return false
        // Starting the already-active room again succeeds with no change, while startExclusive
        // rejects that case. A waiting invite blocks neither method.
        if (activeId == roomId) return true
        if (activeId != null || heldId != null) return false
        activeId = roomId
        return true
    }

    @Synchronized fun startExclusive(roomId: String): Boolean {
        if (roomId.isBlank() || activeId != null || heldId != null) return false
        activeId = roomId
        return true
    }

    /**
     * Example: with A active and nothing held or waiting, incoming(B) puts B in waiting and
     * returns true. A repeated incoming(B) returns true again, and incoming(C) returns false.
     */
    @Synchronized fun incoming(roomId: String): Boolean {
        if (roomId.isBlank() || activeId == null ||
            roomId == activeId || roomId == heldId) return false
        if (waitingId != null) return waitingId == roomId
        // With a call on hold, no invite may wait, whatever the other slots hold.
        if (heldId != null) return false
        waitingId = roomId
        return true
    }

    @Synchronized fun canAcceptWaiting(roomId: String): Boolean =
        roomId.isNotBlank() && waitingId == roomId && activeId != null &&
            activeId != roomId && heldId == null

    @Synchronized fun isRoomTracked(roomId: String): Boolean =
        roomId.isNotBlank() &&
            (roomId == activeId || roomId == heldId || roomId == waitingId)

    /**
     * Example: with A active and B waiting, the result is B active, A held and nothing waiting.
     */
    @Synchronized fun answerWaiting(roomId: String): Boolean {
        if (!canAcceptWaiting(roomId)) return false
        heldId = activeId ?: return false
        activeId = roomId
        waitingId = null
        return true
    }

    @Synchronized fun declineWaiting(roomId: String): Boolean {
        if (waitingId != roomId) return false
        waitingId = null
        return true
    }

    @Synchronized fun switchCalls(): Boolean {
        val held = heldId ?: return false
        val active = activeId ?: return false
        activeId = held
        heldId = active
        return true
    }

    /**
     * The branches are tried in the order waiting, held, active, and only the first match is
     * cleared. Ending active A with B held leaves B active and nothing held. An unknown room
     * changes nothing but still returns the current snapshot.
     */
    @Synchronized fun end(roomId: String): Snapshot {
        when (roomId) {
            waitingId -> waitingId = null
            heldId -> heldId = null
            activeId -> {
                activeId = heldId
                heldId = null
            }
        }
        return snapshot()
    }
}
