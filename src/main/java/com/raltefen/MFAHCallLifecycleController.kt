/*
 * Runs every session call under one lock and tears down the session's signaling, media and screen
 * share in a fixed order when the call ends.
 */
package com.raltefen

internal class MFAHCallLifecycleController(
    val roomId: String,
    private val session: MFAHPersistentCallSession =
        MFAHPersistentCallSession(roomId),
    private val media: MFAHCallMediaOwner =
        MFAHCallMediaOwner(roomId),
    private val signaling: MFAHCallSignalingOwner =
        MFAHCallSignalingOwner(roomId)
) {
    init {
        require(roomId.isNotBlank())
        // All three collaborators must use this room ID, otherwise construction throws
        // IllegalArgumentException.
        require(session.roomId == roomId)
        require(media.roomId == roomId)
        require(signaling.roomId == roomId)
    }

    @Synchronized
    fun prepare(): Boolean = session.prepare()

    @Synchronized
    fun activate(): Boolean = session.activate()

    @Synchronized
    fun hold(): Boolean = session.hold()

    @Synchronized
    fun attachScreen(): Boolean = session.attachScreen()

    @Synchronized
    fun detachScreen(): Boolean = session.detachScreen()

    @Synchronized
    fun hasScreen(): Boolean = session.hasScreen()

    @Synchronized
    fun state(): MFAHPersistentCallSession.State = session.snapshot()

    @Synchronized
    fun end(): Boolean {
        // If beginEnding refuses, end returns false and releases nothing.
        if (!session.beginEnding()) return false
        // Signaling is closed before media is released. The screen is then detached before the
        // session closes, and the session's close result becomes end's result.
        signaling.close()
        media.release()
        session.detachScreen()
        return session.close()
    }
}
