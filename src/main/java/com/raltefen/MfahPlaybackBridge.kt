/*
 * Connects asynchronously to MfahPlaybackService through a Media3 MediaController and plays queues
 * of media items on it. Construction starts the connection. A queue requested before the
 * connection completes is kept as the single pending request and replayed after onReady once the
 * controller arrives. A failed connection reports PLAYER_CONNECTION_FAILED and clears the future,
 * so the next playQueue starts a new attempt. After release, the pause, resume and getPlayer calls
 * are ignored, the play methods throw, and a connection that finishes later is released at once.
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
import com.raltefen.mediafabric.MfahFabricMedia3Adapter
import com.raltefen.mediafabric.MfahPlaybackPlan

class MfahPlaybackBridge(
    context: Context,
    private val onReady: (Player) -> Unit,
    private val onFailure: (String) -> Unit
) {
    private val appContext = context.applicationContext
    private var controller: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var pendingQueue: PendingQueue? = null
    private var released = false

    init {
        connect()
    }

    private fun connect() {
        // Only one attempt runs at a time; a non-null future means a connection is either in
        // flight or already succeeded.
        if (released || controllerFuture != null) return
        val token = SessionToken(appContext, ComponentName(appContext, MfahPlaybackService::class.java))
        val future = MediaController.Builder(appContext, token).buildAsync()
        controllerFuture = future
        // With the direct executor, the callback runs on whichever thread completes the future.
        future.addListener({
            if (released) {
                MediaController.releaseFuture(future)
                return@addListener
            }
            // get() throws if building the controller failed; runCatching turns that into null and
            // the failure path.
            val playerController = runCatching { future.get() }.getOrNull()
            if (playerController == null) {
                controllerFuture = null
                onFailure("PLAYER_CONNECTION_FAILED")
                return@addListener
            }
            controller = playerController
            onReady(playerController)
            // pendingQueue is cleared before the replay, and controller is already set, so
            // playQueue goes straight to the player instead of queuing again.
            pendingQueue?.let { queue ->
                pendingQueue = null
                playQueue(queue.items, queue.startIndex)
            }
        }, MoreExecutors.directExecutor())
    }

    fun playQueue(items: List<MediaItem>, startIndex: Int = 0) {
        check(!released) { "Playback bridge released" }
        require(items.isNotEmpty()) { "Playback queue is empty" }
        require(startIndex in items.indices) { "Invalid queue selection" }
        // The mediaId keys the resume lookup and the same-item check, and the URI from
        // localConfiguration is compared too, so every item needs both.
        require(items.all { it.mediaId.isNotBlank() && it.localConfiguration != null }) {
            "Missing catalogue identity/source"
        }
        val playerController = controller
        if (playerController == null) {
            // Queue the request until the controller has connected, starting another attempt
            // if none is in progress.
            pendingQueue = PendingQueue(items.toList(), startIndex)
            connect()
            return
        }
        pendingQueue = null
        // A one-item request for the item already loaded on a non-idle player leaves playback
        // untouched, so selecting the current item again does not restart it or jump to its saved
        // position.
        if (
            items.size == 1 &&
            playerController.isSameCurrentItem(items.first()) &&
            playerController.playbackState != Player.STATE_IDLE
        ) {
            return
        }
        // Start from the saved resume position of the selected item, if any.
        playerController.setMediaItems(
            items,
            startIndex,
            appContext.getSharedPreferences("mfah_resume", Context.MODE_PRIVATE)
                .getLong(items[startIndex].mediaId, 0L)
        )
        // prepare is called before play so an idle player loads the new items before starting.
        playerController.prepare()
        playerController.play()
    }

    fun playFabricPlan(plan: MfahPlaybackPlan) {
        check(!released) { "Playback bridge released" }
        // The plan becomes a one-item queue, so it replaces anything queued and can take the
        // same-item shortcut.
        val item = MfahFabricMedia3Adapter.createMediaItem(plan)
        playQueue(listOf(item), startIndex = 0)
    }

    private fun Player.isSameCurrentItem(requestedItem: MediaItem): Boolean {
        val currentItem = currentMediaItem ?: return false
        if (currentItem.mediaId != requestedItem.mediaId) return false
        val currentUri = currentItem.localConfiguration?.uri
        val requestedUri = requestedItem.localConfiguration?.uri
        // A missing URI on either side counts as a different item, even when the mediaIds match.
        return currentUri != null && requestedUri != null && currentUri == requestedUri
    }

    fun pause() {
        if (released) return
        controller?.pause()
    }

    fun resume() {
        if (released) return
        controller?.play()
    }

    /**
     * Returns null both before the connection completes and after release.
     */
    fun getPlayer(): Player? = if (released) null else controller

    fun release() {
        if (released) return
        released = true
        pendingQueue = null
        controller = null
        // A connected controller is released with its future; if the connection is still in
        // flight, its callback sees the released flag and releases it then.
        controllerFuture?.let(MediaController::releaseFuture)
        controllerFuture = null
    }

    private data class PendingQueue(
        val items: List<MediaItem>,
        val startIndex: Int
    )
}
