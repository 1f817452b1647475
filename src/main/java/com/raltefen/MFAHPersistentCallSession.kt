/*
 * Tracks a call through a one-way lifecycle, plus a screen-attached flag kept separately from that
 * lifecycle. Every method synchronizes on the instance, so concurrent callers always see whole
 * transitions. Each mutator returns whether it changed anything, so repeated or out-of-order calls
 * return false instead of throwing.
 */
package com.raltefen

/**
 * Synchronized state of one call and whether a screen is attached to it,
 * so duplicate leaves/toggles stay harmless.
 */
internal class MFAHPersistentCallSession(
    val roomId: String
) {
    /**
     * The allowed moves are NEW to PREPARING to ACTIVE, ACTIVE to HELD and back, any earlier state
     * to ENDING, and ENDING to CLOSED only.
     */
    enum class State { NEW, PREPARING, ACTIVE, HELD, ENDING, CLOSED }

    private var currentState = State.NEW
    private var screenAttached = false

    @Synchronized
    fun attachScreen(): Boolean {
        // Attaching is refused once ending starts. close never clears screenAttached, so
        // detachScreen still succeeds afterward.
        if (currentState == State.ENDING || currentState == State.CLOSED || screenAttached) return false
        screenAttached = true
        return true
    }

    @Synchronized
    fun detachScreen(): Boolean {
        if (!screenAttached) return false
        screenAttached = false
        return true
    }

    @Synchronized fun hasScreen(): Boolean = screenAttached
    @Synchronized fun snapshot(): State = currentState

    @Synchronized
    fun prepare(): Boolean {
        if (currentState != State.NEW) return false
        currentState = State.PREPARING
        return true
    }

    @Synchronized
    fun activate(): Boolean {
        if (currentState != State.PREPARING && currentState != State.HELD) return false
        currentState = State.ACTIVE
        return true
    }

    @Synchronized
    fun hold(): Boolean {
        if (currentState != State.ACTIVE) return false
        currentState = State.HELD
        return true
    }

    @Synchronized
    fun beginEnding(): Boolean {
        // Ending may start straight from NEW or PREPARING, without the call ever becoming active.
        if (currentState == State.CLOSED || currentState == State.ENDING) return false
        currentState = State.ENDING
        return true
    }

    @Synchronized
    fun close(): Boolean {
        if (currentState != State.ENDING) return false
        currentState = State.CLOSED
        return true
    }
}
