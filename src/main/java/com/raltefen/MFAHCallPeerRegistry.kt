/*
 * Tracks the peers of one room, each with a release callback that runs at most once, either when
 * that peer is removed or when the registry closes. After close, registrations are refused, so no
 * callback is added that close would miss.
 */
package com.raltefen

class MFAHCallPeerRegistry(val roomId: String) {
    init { require(roomId.isNotBlank()) }

    private val peers = linkedMapOf<String, () -> Unit>()
    private var closed = false

    @Synchronized
    fun register(peerId: String, release: () -> Unit): Boolean {
        require(peerId.isNotBlank())
        if (closed || peers.containsKey(peerId)) return false
        peers[peerId] = release
        return true
    }

    @Synchronized fun contains(peerId: String): Boolean = peers.containsKey(peerId)
    @Synchronized fun count(): Int = peers.size

    @Synchronized
    fun remove(peerId: String): Boolean {
        val release = peers.remove(peerId) ?: return false
        // A throwing callback is swallowed, and the peer still counts as removed.
        runCatching { release() }
        return true
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        val releases = peers.values.toList()
        peers.clear()
        releases.forEach { runCatching { it() } }
    }

    @Synchronized fun isClosed(): Boolean = closed
}
