/*
 * Relays telecom callbacks to whichever screen listener is attached at the moment. Every method
 * holds the object monitor, so attach, detach and close never interleave with a callback.
 * Detaching leaves the bridge reusable, but closing is permanent: later attaches fail and every
 * callback is dropped.
 */
package com.raltefen

internal class MFAHTelecomListenerBridge(
    val roomId: String
) : TelecomCallSession.Listener {
    private var listener: TelecomCallSession.Listener? = null
    /**
     * Once set, this never resets, and it gates both attach and every forwarded callback.
     */
    private var closed = false

    init {
        require(roomId.isNotBlank())
    }

    @Synchronized
    fun attach(value: TelecomCallSession.Listener): Boolean {
        // A false result tells the caller that its listener will never receive events from this
        // bridge.
        if (closed) return false
        listener = value
        return true
    }

    @Synchronized
    fun detach() {
        listener = null
    }

    @Synchronized
    fun close() {
        closed = true
        listener = null
    }

    @Synchronized
    fun hasListener(): Boolean = listener != null

    @Synchronized
    fun isClosed(): Boolean = closed

    /**
     * The listener runs while this bridge's lock is held, so a slow listener also blocks attach,
     * detach and callbacks arriving on other threads.
     */
    @Synchronized
    override fun onTelecomAnswered() {
        if (!closed) listener?.onTelecomAnswered()
    }

    @Synchronized
    override fun onTelecomDisconnect() {
        if (!closed) listener?.onTelecomDisconnect()
    }

    @Synchronized
    override fun onTelecomHold(held: Boolean) {
        if (!closed) listener?.onTelecomHold(held)
    }

    @Synchronized
    override fun onTelecomMuted(muted: Boolean) {
        if (!closed) listener?.onTelecomMuted(muted)
    }

    @Synchronized
    override fun onTelecomRoute(current: String, available: List<String>) {
        if (!closed) listener?.onTelecomRoute(current, available)
    }

    @Synchronized
    override fun onTelecomState(registered: Boolean, label: String) {
        if (!closed) listener?.onTelecomState(registered, label)
    }
}
