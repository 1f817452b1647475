/*
 * Owns one WebRTC peer connection for a room and peer under the instance lock; only the first
 * close call closes and disposes it, swallows failures and returns true.
 */
package com.raltefen

import org.webrtc.PeerConnection

class MFAHWebRtcPeerOwner(
    val roomId: String,
    val peerId: String,
    private val connection: PeerConnection?
) {
    private var closed = false

    init {
        require(roomId.isNotBlank())
        require(peerId.isNotBlank())
    }

    @Synchronized
    fun isClosed(): Boolean = closed

    @Synchronized
    fun close(): Boolean {
        if (closed) return false
        closed = true
        connection?.let { owned ->
            runCatching { owned.close() }
            runCatching { owned.dispose() }
        }
        return true
    }
}
