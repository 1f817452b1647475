/*
 * Wraps a Media3 MediaController connected to RadioPlaybackService and passes playback state
 * changes on to registered listeners. The connection starts from init only. Listeners registered
 * before it completes receive onPlayerReady and the current state once it does; later listeners
 * receive both immediately in addListener. Commands issued while disconnected or after release are
 * dropped without error.
 */
package com.raltefen

import android.content.ComponentName
import android.content.Context

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

class MfahPlaybackEngine(context: Context) {
    interface Listener {
        fun onPlayerReady(player: Player)
        fun onPlaybackStateChanged(state: Int)
    }

    private val appContext = context.applicationContext
    private val sessionToken = SessionToken(
        appContext,
        ComponentName(appContext, RadioPlaybackService::class.java)
    )
    private val listeners = mutableSetOf<Listener>()
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var mediaController: MediaController? = null
    private var released = false

    /**
     * Iterating a copy lets a listener add or remove listeners from inside the callback without
     * disturbing the loop.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            listeners.toList().forEach { it.onPlaybackStateChanged(playbackState) }
        }
    }

    init {
        connect()
    }

    private fun connect() {
        if (released || controllerFuture != null) return
        val future = MediaController.Builder(appContext, sessionToken).buildAsync()
        controllerFuture = future
        future.addListener({
            if (released) {
                MediaController.releaseFuture(future)
                return@addListener
            }
            val controller = runCatching { future.get() }.getOrNull()
            if (controller == null) {
                controllerFuture = null
                return@addListener
            }
            mediaController = controller
            controller.addListener(playerListener)
            // Each waiting listener gets the player first, then its current state, so it never
            // sees a state before the ready call.
            listeners.toList().forEach {
                it.onPlayerReady(controller)
                it.onPlaybackStateChanged(controller.playbackState)
            }
        }, MoreExecutors.directExecutor())
    }

    fun addListener(listener: Listener) {
        if (released) return
        listeners.add(listener)
        // Late registrants get the same ready-then-state pair that early ones received on
        // connection.
        mediaController?.let {
            listener.onPlayerReady(it)
            listener.onPlaybackStateChanged(it.playbackState)
        }
    }

    fun removeListener(listener: Listener) {
        // Removal stays allowed after release, where it has no effect because the set was cleared.
        listeners.remove(listener)
    }

    fun playUri(uri: String, repeatOne: Boolean = false) {
        if (released) return
        val cleanUri = uri.trim()
        if (cleanUri.isEmpty()) return
        // Without a connected controller the request is discarded, not queued.
        val controller = mediaController ?: return
        controller.setMediaItem(MediaItem.fromUri(cleanUri))
        // Repeat is set on every call, so a previous repeatOne request does not carry over to the
        // next item.
        controller.repeatMode = if (repeatOne) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        controller.prepare()
        controller.play()
    }

    fun pause() {
        if (!released) mediaController?.pause()
    }

    fun resume() {
        if (!released) mediaController?.play()
    }

    fun stop() {
        if (!released) mediaController?.stop()
    }

    fun seekTo(positionMs: Long) {
        // Negative positions are clamped, e.g. -500 seeks to 0.
        if (!released) mediaController?.seekTo(positionMs.coerceAtLeast(0))
    }

    fun getPlayer(): Player? = if (released) null else mediaController

    fun release() {
        if (released) return
        released = true
        mediaController?.removeListener(playerListener)
        controllerFuture?.let(MediaController::releaseFuture)
        mediaController = null
        controllerFuture = null
        // With listeners cleared and released set, addListener refuses any new registrations.
        listeners.clear()
    }
}
