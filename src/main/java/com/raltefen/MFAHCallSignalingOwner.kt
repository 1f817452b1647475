/*
 * Owns the Firestore listener registrations for one room and removes all of them on the first
 * close. A listener offered after close is removed at once and rejected, so none outlive the
 * owner.
 */
package com.raltefen

import com.google.firebase.firestore.ListenerRegistration

class MFAHCallSignalingOwner(val roomId: String) {
    init { require(roomId.isNotBlank()) }

    private val listeners = mutableListOf<ListenerRegistration>()
    private var closed = false

    @Synchronized
    fun register(listener: ListenerRegistration): Boolean {
        if (closed) {
            listener.remove()
            return false
        }
        listeners += listener
        return true
    }

    /**
     * Drops the result, so a caller using += cannot tell that the listener was rejected.
     */
    operator fun plusAssign(listener: ListenerRegistration) {
        register(listener)
    }

    @Synchronized fun count(): Int = listeners.size
    @Synchronized fun isClosed(): Boolean = closed

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        listeners.forEach { runCatching { it.remove() } }
        listeners.clear()
    }
}
