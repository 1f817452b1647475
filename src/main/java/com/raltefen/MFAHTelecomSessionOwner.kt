/*
 * Owns one telecom call session for a room and gates every call command on a state of started but
 * not yet closed. create wires a TelecomCallSession to a listener bridge and hides it behind
 * Controller, so screens attach through the bridge rather than to the session. start can succeed
 * only once. Before start or after end, answer, active, hold and resume do nothing, and the route
 * and registration queries return false. end closes the bridge first, ends the call if it was
 * started, and then releases the controller and the coroutine scope later on that same scope.
 */
package com.raltefen

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class MFAHTelecomSessionOwner private constructor(
    val roomId: String,
    private val bridge: MFAHTelecomListenerBridge,
    private val controller: Controller,
    private val scope: CoroutineScope
) {
    /**
     * This is the seam that lets forTest inject a fake, while create's implementation forwards
     * each member to the session one to one.
     */
    interface Controller {
        fun start(
            scope: CoroutineScope,
            displayName: String,
            roomId: String,
            incoming: Boolean,
            video: Boolean
        )
        fun end(cause: Int)
        fun close()
        fun answer()
        fun active()
        fun hold()
        fun resume()
        fun registered(): Boolean
        fun cycleRoute(): Boolean
        fun routeToSpeaker(): Boolean
    }

    companion object {
        fun create(context: Context, roomId: String): MFAHTelecomSessionOwner {
            val bridge = MFAHTelecomListenerBridge(roomId)
            // Passing the application context means this session never receives an activity
            // context from here, and the bridge is the only listener it is given.
            val session = TelecomCallSession(context.applicationContext, bridge)
            val controller = object : Controller {
                override fun start(
                    scope: CoroutineScope,
                    displayName: String,
                    roomId: String,
                    incoming: Boolean,
                    video: Boolean
                ) = session.start(scope, displayName, roomId, incoming, video)

                override fun end(cause: Int) = session.end(cause)
                override fun close() = session.close()
                override fun answer() = session.answer()
                override fun active() = session.active()
                override fun hold() = session.hold()
                override fun resume() = session.resume()
                override fun registered(): Boolean = session.registered
                override fun cycleRoute(): Boolean = session.cycleRoute()
                override fun routeToSpeaker(): Boolean = session.routeToSpeaker()
            }
            // SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate
            // runs a launch made on the main thread at once, up to its first suspension.
            val scope = CoroutineScope(
                SupervisorJob() + Dispatchers.Main.immediate
            )
            return MFAHTelecomSessionOwner(roomId, bridge, controller, scope)
        }

        internal fun forTest(
            roomId: String,
            controller: Controller,
            scope: CoroutineScope
        ): MFAHTelecomSessionOwner {
            return MFAHTelecomSessionOwner(
                roomId = roomId,
                bridge = MFAHTelecomListenerBridge(roomId),
                controller = controller,
                scope = scope
            )
        }
    }

    private var started = false
    private var closed = false

    init {
        require(roomId.isNotBlank())
        // The owner and the bridge must share one room, and forTest builds its own bridge so this
        // holds there too.
        require(bridge.roomId == roomId)
    }

    @Synchronized
    fun attachScreen(listener: TelecomCallSession.Listener): Boolean {
        if (closed) return false
        return bridge.attach(listener)
    }

    @Synchronized
    fun detachScreen() = bridge.detach()

    @Synchronized
    fun start(
        displayName: String,
        incoming: Boolean,
        video: Boolean
    ): Boolean {
        // A second start, or any start after end, returns false without touching the controller.
        if (closed || started) return false
        started = true
        try {
            controller.start(scope, displayName, roomId, incoming, video)
        } catch (error: Throwable) {
            started = false
            throw error
        }
        return true
    }

    @Synchronized
    fun answer() {
        if (!closed && started) controller.answer()
    }

    @Synchronized
    fun active() {
        if (!closed && started) controller.active()
    }

    @Synchronized
    fun hold() {
        if (!closed && started) controller.hold()
    }

    @Synchronized
    fun resume() {
        if (!closed && started) controller.resume()
    }

    /**
     * Because of the short-circuit order, the controller is never queried before start or after
     * end.
     */
    val isRegistered: Boolean
        @Synchronized get() = !closed && started && controller.registered()

    @Synchronized
    fun cycleRoute(): Boolean = !closed && started && controller.cycleRoute()

    @Synchronized
    fun routeToSpeaker(): Boolean = !closed && started && controller.routeToSpeaker()

    @Synchronized
    fun hasScreen(): Boolean = bridge.hasListener()

    @Synchronized
    fun isStarted(): Boolean = started

    @Synchronized
    fun isClosed(): Boolean = closed

    /**
     * Every call after the first returns false, so a duplicate end neither sends the cause again
     * nor schedules a second release.
     */
    @Synchronized
    fun end(cause: Int = android.telecom.DisconnectCause.LOCAL): Boolean {
        if (closed) return false
        closed = true
        // The bridge is closed before controller.end, so any callback that arrives during or after
        // the end is dropped and never reaches the screen.
        bridge.close()
        try {
            // A session that was never started gets no end, but the release below still closes it.
            if (started) controller.end(cause)
        } finally {
            // Give the telecom stack a moment before releasing the session and its scope.
            scope.launch {
                // This runs outside the owner's lock, about 1.5 s later. The nested finally blocks
                // make close run even if the delay is cancelled, and they cancel the scope even if
                // close throws.
                try {
                    delay(1_500)
                } finally {
                    try {
                        controller.close()
                    } finally {
                        scope.cancel()
                    }
                }
            }
        }
        return true
    }
}
