/*
 * Drives catalogue playback on the app's playback service through a Media3 controller that is
 * connected on demand. play and prepare pass through submit, which queues one selection while the
 * controller is connecting and dispatches it from the connection listener. Resume, seek and
 * refresh calls return false until a controller is connected, and each transport change publishes
 * a snapshot tagged with catalogue authority. After release, submits and late connections are
 * ignored and the outstanding future is released.
 */
package com.raltefen.automotive

import android.content.ComponentName
import android.content.Context

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.raltefen.MfahPlaybackService

class MfahAutomotiveCatalogHandoff(
  context: Context,
  private val onFailure: (String) -> Unit = {}
) {
  // Only the newest selection is kept, so a later submit made while connecting replaces it.
  private data class PendingSelection(
    val mediaId: String,
    val playWhenReady: Boolean
  )

  private val appContext = context.applicationContext
  private var controller: MediaController? = null
  private var controllerFuture: ListenableFuture<MediaController>? = null
  private var pending: PendingSelection? = null
  // Once set, this is never reset, so the instance can no longer reconnect or accept selections.
  private var released = false

  fun play(mediaId: String) {
    submit(mediaId, playWhenReady = true)
  }

  fun prepare(mediaId: String) {
    submit(mediaId, playWhenReady = false)
  }

  fun pause() {
    // Clearing the queued selection stops a connection that completes afterwards from starting it.
    pending = null
    controller?.let {
      it.pause()
      publishTransport(it)
    }
  }

  fun resume(): Boolean {
    val current = controller ?: return false

    current.play()
    publishTransport(current)
    return true
  }

  fun seekTo(positionMs: Long): Boolean {
    val current = controller ?: return false

    // Negative positions are clamped to zero, so -500 seeks to 0.
    current.seekTo(positionMs.coerceAtLeast(0L))
    publishTransport(current)
    return true
  }

  fun seekToNext(): Boolean {
    val current = controller ?: return false

    current.seekToNextMediaItem()
    publishTransport(current)
    return true
  }

  fun seekToPrevious(): Boolean {
    val current = controller ?: return false

    current.seekToPreviousMediaItem()
    publishTransport(current)
    return true
  }

  fun refreshTransport(): Boolean {
    val current = controller ?: return false

    publishTransport(current)
    return true
  }

  private fun publishTransport(player: MediaController) {
    MfahAutomotiveTransportSnapshot.publish(
      authority = MfahAutomotivePlaybackAuthorityState.CATALOG,
      player = player
    )
  }

  private fun submit(mediaId: String, playWhenReady: Boolean) {
    if (released) {
      return
    }

    // Ids made only of whitespace trim to empty and are reported as a failure instead of being
    // dispatched.
    val normalizedMediaId = mediaId.trim()
    if (normalizedMediaId.isEmpty()) {
      onFailure("AUTOMOTIVE_CATALOG_ID_MISSING")
      return
    }

    val current = controller
    if (current == null) {
      pending = PendingSelection(normalizedMediaId, playWhenReady)
      connect()
    } else {
      dispatch(current, normalizedMediaId, playWhenReady)
    }
  }

  /** Connects ahead of any submit, so pause() and resume() reach a player started elsewhere. */
  fun connect() {
    // Prevents duplicate connections: at most one future exists until it fails or release clears
    // it.
    if (released || controller != null || controllerFuture != null) {
      return
    }

    val token = SessionToken(
      appContext,
      ComponentName(appContext, MfahPlaybackService::class.java)
    )
    val future = MediaController.Builder(appContext, token).buildAsync()
    controllerFuture = future
    future.addListener(
      {
        // release can run before the future completes, so a controller that connects late is freed
        // here instead of being kept.
        if (released) {
          MediaController.releaseFuture(future)
          return@addListener
        }

        val connected = try {
          future.get()
        } catch (e: Exception) {
          null
        }
        if (connected == null) {
          // Clearing the future lets a later submit or connect try again, and the queued selection
          // is dropped along with the failure.
          controllerFuture = null
          pending = null
          onFailure("AUTOMOTIVE_CATALOG_SESSION_CONNECTION_FAILED")
          return@addListener
        }

        controller = connected
        // Connected ahead of any selection, a paused catalogue player leaves the dock to what plays.
        if (pending != null || connected.isPlaying) publishTransport(connected)
        pending?.let { selection ->
          pending = null
          dispatch(connected, selection.mediaId, selection.playWhenReady)
        }
      },
      MoreExecutors.directExecutor()
    )
  }

  private fun dispatch(controller: MediaController, mediaId: String, playWhenReady: Boolean) {
    // Replaces the controller's items with a single item that carries only the id, then prepares
    // it. With playWhenReady false, the item stays prepared but paused.
    controller.setMediaItem(MediaItem.Builder().setMediaId(mediaId).build())
    controller.prepare()
    if (playWhenReady) {
      controller.play()
    }
  }

  fun release() {
    released = true
    pending = null
    controller = null
    controllerFuture?.let(MediaController::releaseFuture)
    controllerFuture = null
  }
}
