/*
 * Holds at most one listener and passes it each ICE state change for a peer, after
 * MFAHCallIceEvents.classify has reduced the state. All access goes through this object's lock.
 * After close, attach and dispatch always return false and the listener is dropped.
 */
package com.raltefen

import org.webrtc.PeerConnection.IceConnectionState

class MFAHCallIceEventDispatcher(
    val roomId: String
) {
    init {
        require(roomId.isNotBlank())
    }

    fun interface Listener {
        fun onEvent(event: Event)
    }

    data class Event(
        val peerId: String,
        val state: MFAHCallIceEvents.Event
    )

    private var listener: Listener? = null
    private var closed = false

    @Synchronized
    fun attach(value: Listener): Boolean {
        if (closed) return false
        listener = value
        return true
    }

    @Synchronized
    fun detach() {
        listener = null
    }

    fun dispatch(peerId: String, state: IceConnectionState?): Boolean {
        require(peerId.isNotBlank())
        synchronized(this) {
            if (closed) return false
            val target = listener ?: return false
            // The listener runs while the lock is held. Other threads calling attach, detach or
            // close wait until it returns.
            target.onEvent(
                Event(
                    peerId,
                    MFAHCallIceEvents.classify(state)
                )
            )
            return true
        }
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        listener = null
    }

    @Synchronized
    fun isClosed(): Boolean = closed
}
