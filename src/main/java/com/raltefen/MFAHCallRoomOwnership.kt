package com.raltefen

/**
 * Lifecycle for one call room: NEW -> ACTIVE -> ENDING -> CLOSED.
 * Once ending has begun the room can no longer attach a screen or become active again.
 */
class MFAHCallRoomOwnership(val roomId: String) {
    init { require(roomId.isNotBlank()) }

    enum class State { NEW, ACTIVE, ENDING, CLOSED }

    private var state = State.NEW
    private var screenAttached = false

    @Synchronized
    fun activate(): Boolean {
        if (state != State.NEW) return false
        state = State.ACTIVE
        return true
    }

    @Synchronized
    fun attachScreen(): Boolean {
        // A NEW room may attach a screen before activation; only ENDING and CLOSED refuse.
        if (state == State.ENDING || state == State.CLOSED) return false
        screenAttached = true
        return true
    }

    @Synchronized
    fun detachScreen() { screenAttached = false }

    @Synchronized
    fun beginEnding(): Boolean {
        // Allowed from NEW as well as ACTIVE, so a room can end without ever activating.
        if (state == State.ENDING || state == State.CLOSED) return false
        state = State.ENDING
        screenAttached = false
        return true
    }

    @Synchronized
    fun close(): Boolean {
        // close requires beginEnding first; an ACTIVE room returns false.
        if (state != State.ENDING) return false
        state = State.CLOSED
        screenAttached = false
        return true
    }

    @Synchronized fun snapshot(): Pair<State, Boolean> = state to screenAttached
}
