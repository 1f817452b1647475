/*
 * Shows a now-playing screen driven by a Media3 MediaController connected to RadioPlaybackService.
 * onStart builds the controller asynchronously; when the future completes, its callback stores the
 * controller and attaches one shared player listener. Every player event from then on goes to
 * updateUI, which turns the controller's state into the title, status text, colour and button
 * label. onStop detaches the listener and releases the future, so each start/stop cycle makes a
 * fresh connection.
 */
package com.raltefen

import android.content.ComponentName
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

class NowPlayingActivity : AppCompatActivity() {

    private lateinit var stationTitle: TextView
    private lateinit var statusText: TextView
    private lateinit var playButton: Button
    private lateinit var backButton: Button

    /**
     * A non-null value means a connection was started and not yet released; connectToRadio uses
     * this to avoid building a second controller.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var mediaController: MediaController? = null

    /**
     * A single instance lets the same object be removed in onStop or when swapping controllers;
     * every event simply redraws the whole screen.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            updateUI()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            updateUI()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            updateUI()
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            updateUI()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_now_playing)

        stationTitle = findViewById(R.id.stationTitle)
        statusText = findViewById(R.id.statusText)
        playButton = findViewById(R.id.playButton)
        backButton = findViewById(R.id.backButton)

        playButton.setOnClickListener {
            // Clicks before a controller exists are ignored; showDisconnectedState also disables
            // the button.
            val controller = mediaController ?: return@setOnClickListener
            
            if (controller.isPlaying) {
                controller.pause()
            } else {
                controller.play()
            }
        }

        backButton.setOnClickListener {
            finish()
        }

        // Set initial state
        showDisconnectedState()
    }

    override fun onStart() {
        super.onStart()
        connectToRadio()
    }

    private fun connectToRadio() {
        // For example, onStart runs twice without onStop in between: the second call returns here
        // and keeps the pending future.
        if (controllerFuture != null) return

        val sessionToken = SessionToken(
            this,
            ComponentName(this, RadioPlaybackService::class.java)
        )
        val future = MediaController.Builder(this, sessionToken).buildAsync()
        controllerFuture = future

        future.addListener(
            {
                // If the activity is closing, the new controller is released instead of kept. The
                // identity check keeps a newer future, started after this one, from being cleared.
                if (isFinishing || isDestroyed) {
                    MediaController.releaseFuture(future)
                    if (controllerFuture === future) {
                        controllerFuture = null
                    }
                    return@addListener
                }

                // get() does not block here because the listener runs only after completion; any
                // failure, including cancellation by releaseFuture, becomes null.
                val connectedController = try {
                    future.get()
                } catch (e: Exception) {
                    null
                }
                if (connectedController == null) {
                    // Clearing the field lets the next onStart retry the connection.
                    if (controllerFuture === future) {
                        controllerFuture = null
                    }
                    showDisconnectedState()
                    return@addListener
                }

                // Detaching from any previous controller prevents duplicate callbacks to the same
                // listener.
                mediaController?.removeListener(playerListener)
                mediaController = connectedController
                connectedController.addListener(playerListener)
                updateUI()
            },
            MoreExecutors.directExecutor()
        )
    }

    private fun updateUI() {
        val controller = mediaController
        if (controller == null) {
            showDisconnectedState()
            return
        }

        val mediaItem = controller.currentMediaItem
        // For example, a title of "  Jazz  " becomes "Jazz". A blank or missing title becomes "",
        // so the fallback depends on whether any item is loaded.
        val titleFromController = mediaItem?.mediaMetadata?.title?.toString()?.trim().orEmpty()
        stationTitle.text = when {
            titleFromController.isNotEmpty() -> titleFromController
            mediaItem != null -> "MFAH Radio"
            else -> "Select a station"
        }

        // isPlaying is checked first, so a ready, playing stream shows LIVE while a ready, paused
        // one falls through to PAUSED. Idle and ended states reach OFF AIR, with play left
        // enabled.
        if (controller.isPlaying) {
            statusText.text = "LIVE"
            statusText.setTextColor(0xFF00FF00.toInt()) // Green
            playButton.text = "STOP"
            playButton.isEnabled = true
        } else if (controller.playbackState == Player.STATE_BUFFERING) {
            statusText.text = "BUFFERING"
            statusText.setTextColor(0xFFFFFF00.toInt()) // Yellow
            playButton.text = "PLAY"
            playButton.isEnabled = true
        } else if (controller.playbackState == Player.STATE_READY) {
            statusText.text = "PAUSED"
            statusText.setTextColor(0xFFFFFF00.toInt()) // Yellow
            playButton.text = "PLAY"
            playButton.isEnabled = true
        } else {
            statusText.text = "OFF AIR"
            statusText.setTextColor(0xFFFF0000.toInt()) // Red
            playButton.text = "PLAY"
            playButton.isEnabled = true
        }
    }

    private fun showDisconnectedState() {
        // Only stationTitle is checked because onCreate assigns all four views together. This
        // prevents a lateinit access error if this runs before the views are bound.
        if (!::stationTitle.isInitialized) return
        stationTitle.text = "Select a station"
        statusText.text = "OFF AIR"
        statusText.setTextColor(0xFFFF0000.toInt())
        playButton.text = "PLAY"
        playButton.isEnabled = false
    }

    override fun onStop() {
        // releaseFuture also releases an already connected controller. Clearing both fields lets
        // onStart reconnect from scratch.
        mediaController?.removeListener(playerListener)
        mediaController = null
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        super.onStop()
    }
}
