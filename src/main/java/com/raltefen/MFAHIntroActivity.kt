/*
 * Plays an intro sound while a progress bar fills, then hands off to SessionRouter. onCreate
 * creates the MediaPlayer and starts a polling Runnable that scales the bar to position over
 * duration. Completion, an audio error, the skip button, or a 1.5-second fallback when audio
 * cannot start all funnel into leaveIntro. The leaving flag makes leaveIntro act once and stops
 * polling and the pause/resume handling, while started limits onResume to audio that actually
 * began.
 */
package com.raltefen

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

class MFAHIntroActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private lateinit var progress: View
    private var started = false
    private var leaving = false
    /**
     * Reschedules itself every 50 ms until leaving is set, the player is gone, or the player
     * throws. For example, position 3000 of duration 12000 gives scaleX 0.25.
     */
    private val updateProgress = object : Runnable {
        override fun run() {
            if (leaving) return
            try {
                val audio = player ?: return
                // A non-positive duration skips the division, and the bar keeps its last scale.
                if (audio.duration > 0) {
                    progress.scaleX = (audio.currentPosition.toFloat() / audio.duration.toFloat()).coerceIn(0f, 1f)
                }
                handler.postDelayed(this, 50L)
            } catch (e: IllegalStateException) {
                Log.w(TAG, "Audio progress unavailable", e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mfah_intro)

        progress = findViewById(R.id.loadingProgress)
        // A zero pivot makes the bar grow from its left edge, starting empty at scale 0.
        progress.pivotX = 0f
        progress.scaleX = 0f

        findViewById<View>(R.id.skipIntro).setOnClickListener { leaveIntro() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Consumes back presses, so only the skip button or the end of the audio leaves the
            // intro.
            override fun handleOnBackPressed() = Unit
        })

        try {
            val audio = MediaPlayer.create(this, R.raw.intro)
            // create reports failure with null rather than an exception, and both failure paths
            // wait 1.5 s before leaving.
            if (audio == null) {
                Log.w(TAG, "Intro song unavailable")
                handler.postDelayed({ leaveIntro() }, 1500L)
                return
            }
            player = audio
            audio.setOnCompletionListener {
                // Fills the bar completely, since the last poll may have run before the end.
                progress.scaleX = 1f
                leaveIntro()
            }
            audio.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "Audio error: $what/$extra")
                leaveIntro()
                // Returning true marks the error handled, so the completion listener is not called
                // as well.
                true
            }
            audio.start()
            started = true
            handler.post(updateProgress)
        } catch (error: Exception) {
            Log.e(TAG, "Could not start intro song", error)
            handler.postDelayed({ leaveIntro() }, 1500L)
        }
    }

    private fun leaveIntro() {
        if (leaving) return
        leaving = true
        // Drops pending polls and fallback leaves before the player is released, so no queued
        // callback runs afterwards.
        handler.removeCallbacksAndMessages(null)
        releasePlayer()
        SessionRouter.route(this)
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onPause() {
        super.onPause()
        if (!leaving) {
            try {
                if (player?.isPlaying == true) player?.pause()
            } catch (e: IllegalStateException) {
                Log.w(TAG, "Pause failed", e)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (started && !leaving) {
            try {
                player?.start()
            } catch (e: IllegalStateException) {
                Log.w(TAG, "Resume failed", e)
            }
        }
    }

    override fun onDestroy() {
        // Clears queued callbacks when the activity is destroyed without leaving, so a delayed
        // leaveIntro cannot route afterwards.
        handler.removeCallbacksAndMessages(null)
        releasePlayer()
        super.onDestroy()
    }

    private fun releasePlayer() {
        val audio = player ?: return
        // Cleared first so later calls and polls see no player; release still runs in finally when
        // stop throws.
        player = null
        try {
            if (audio.isPlaying) audio.stop()
        } catch (_: IllegalStateException) {
        } finally {
            audio.release()
        }
    }

    companion object {
        private const val TAG = "MFAH_INTRO"
    }
}
