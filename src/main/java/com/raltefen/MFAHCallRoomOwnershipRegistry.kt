/*
 * Process-wide map from room id to its one ownership object. getOrCreate reuses any existing
 * entry. createExclusive returns null for a blank or taken id.
 */
package com.raltefen

object MFAHCallRoomOwnershipRegistry {
    private val rooms = mutableMapOf<String, MFAHCallRoomOwnership>()

    @Synchronized
    fun getOrCreate(roomId: String): MFAHCallRoomOwnership {
        require(roomId.isNotBlank())
        return rooms.getOrPut(roomId) { MFAHCallRoomOwnership(roomId) }
    }

    @Synchronized
    fun createExclusive(roomId: String): MFAHCallRoomOwnership? {
        if (roomId.isBlank() || rooms.containsKey(roomId)) return null
        return MFAHCallRoomOwnership(roomId).also { rooms[roomId] = it }
    }

    @Synchronized fun find(roomId: String): MFAHCallRoomOwnership? = rooms[roomId]

    // Only the exact owner instance, once closed, may be removed.
    @Synchronized
    fun remove(roomId: String, expected: MFAHCallRoomOwnership): Boolean {
        // Identity rather than equality, so a holder of an older object cannot remove a newer one
        // stored under the same id.
        if (rooms[roomId] !== expected) return false
        if (expected.snapshot().first != MFAHCallRoomOwnership.State.CLOSED) return false
        rooms.remove(roomId)
        return true
    }

    @Synchronized fun count(): Int = rooms.size
}
