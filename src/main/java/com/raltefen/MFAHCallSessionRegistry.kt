/*
 * Keeps at most two call sessions keyed by room id and moves each through PREPARING, ACTIVE, HELD
 * and ENDING. Each transition is checked against the stored state: only one session may be ACTIVE,
 * only an ACTIVE one can be held, and an ENDING one cannot be reactivated. ENDING entries still
 * fill a slot until remove is called.
 */
package com.raltefen

object MFAHCallSessionRegistry {
    enum class State { PREPARING, ACTIVE, HELD, ENDING }
    data class Session(val roomId: String, val state: State)

    private val sessions = linkedMapOf<String, Session>()

    @Synchronized fun snapshot(): List<Session> = sessions.values.toList()

    @Synchronized
    fun register(roomId: String): Boolean {
        if (roomId.isBlank()) return false
        /**
         * An existing entry returns true with its state unchanged, even when that state is ENDING.
         */
        if (sessions.containsKey(roomId)) return true
        // At most two sessions are tracked at once.
        if (sessions.size >= 2) return false
        sessions[roomId] = Session(roomId, State.PREPARING)
        return true
    }

    /**
     * Creates a session only when no state record exists. Ending sessions remain reserved
     * until explicitly removed.
     */
    @Synchronized
    fun registerExclusive(roomId: String): Boolean {
        if (roomId.isBlank() || sessions.containsKey(roomId)) return false
        if (sessions.size >= 2) return false
        sessions[roomId] = Session(roomId, State.PREPARING)
        return true
    }

    @Synchronized
    fun activate(roomId: String): Boolean {
        val session = sessions[roomId] ?: return false
        if (session.state == State.ENDING) return false
        // The check skips the room itself. With A ACTIVE and B HELD, activate(B) fails while A
        // stays ACTIVE, but activate(A) succeeds again.
        val anotherActive = sessions.values.any { it.roomId != roomId && it.state == State.ACTIVE }
        if (anotherActive) return false
        sessions[roomId] = session.copy(state = State.ACTIVE)
        return true
    }

    @Synchronized
    fun hold(roomId: String): Boolean {
        val session = sessions[roomId] ?: return false
        if (session.state != State.ACTIVE) return false
        sessions[roomId] = session.copy(state = State.HELD)
        return true
    }

    @Synchronized
    fun beginEnding(roomId: String): Boolean {
        val session = sessions[roomId] ?: return false
        // Any state moves to ENDING, so a repeated call still returns true.
        sessions[roomId] = session.copy(state = State.ENDING)
        return true
    }

    @Synchronized fun remove(roomId: String): Boolean = sessions.remove(roomId) != null
    @Synchronized fun contains(roomId: String): Boolean = sessions.containsKey(roomId)
}
