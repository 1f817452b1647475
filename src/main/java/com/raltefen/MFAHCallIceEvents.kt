/*
 * Reduces WebRTC ICE connection states to four outcomes. COMPLETED counts as CONNECTED, and null
 * or any unlisted state becomes OTHER.
 */
package com.raltefen

import org.webrtc.PeerConnection.IceConnectionState

object MFAHCallIceEvents {
    enum class Event {
        CONNECTED,
        FAILED,
        DISCONNECTED,
        OTHER
    }

    fun classify(state: IceConnectionState?): Event {
        return when (state) {
            IceConnectionState.CONNECTED,
            IceConnectionState.COMPLETED -> Event.CONNECTED
            IceConnectionState.FAILED -> Event.FAILED
            IceConnectionState.DISCONNECTED -> Event.DISCONNECTED
            else -> Event.OTHER
        }
    }
}
