/*
 * For each fixture film, this instrumentation opens CinemaActivity, taps its "WATCH MOVIE" button
 * and polls a MediaBrowser connected to MfahPlaybackService until that film's item is ready and
 * playing. Each film adds one JSON row holding its id, title, source, tap flag, selected id and
 * outcome. The whole array is rewritten to a file after every film and again at the end. View and
 * controller calls go through runOnMainSync, while waits happen on the instrumentation thread. The
 * run finishes with code 0 and a tested count, or with code 1 and the error.
 */
package com.raltefen

import android.app.Activity
import android.app.Instrumentation
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.raltefen.fixtures.FilmFixtures
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class CinemaUiDeviceProbe : Instrumentation() {
    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        // start() spawns the instrumentation thread that calls onStart, so onStart runs off the
        // main thread and may block.
        start()
    }

    @Suppress("DEPRECATION")
    override fun onStart() {
        val results = JSONArray()
        var browser: MediaBrowser? = null
        val out = File(targetContext.filesDir, "build46-cinema-ui.json")
        try {
            lateinit var future: ListenableFuture<MediaBrowser>
            // buildAsync ties the browser to the calling thread's looper, so building it on the
            // main thread is why every later client call is wrapped in runOnMainSync.
            runOnMainSync {
                future = MediaBrowser.Builder(
                    targetContext,
                    SessionToken(targetContext, ComponentName(targetContext, MfahPlaybackService::class.java))
                ).buildAsync()
            }
            // Wait for the connection off the main thread
            val client = future.get(30, TimeUnit.SECONDS)
            // Kept in the outer variable so the outer finally can release it even if a later step
            // throws.
            browser = client
            for (film in FilmFixtures.filmFixtures) {
                val row = JSONObject()
                    .put("id", "film:${film.id}")
                    .put("title", film.title)
                    .put("source", film.videoUrl)
                val cinema = startActivitySync(
                    Intent(targetContext, CinemaActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("FILM_ID", film.id)
                )
                // Registered before the tap so the player launch is caught; the false argument
                // lets the activity start normally.
                val playerMonitor = addMonitor(CatalogPlaybackActivity::class.java.name, null, false)
                var playback: Activity? = null
                try {
                    var watchButton: Button? = null
                    runOnMainSync {
                        // first throws if no button has exactly this text, which turns into a FAIL
                        // row for this film.
                        watchButton = cinema.window.decorView.descendants()
                            .filterIsInstance<Button>()
                            .first { it.text.toString() == "WATCH MOVIE" }
                        val b = watchButton!!
                        b.requestRectangleOnScreen(Rect(0, 0, b.width, b.height), true)
                    }
                    // Waiting for idle and then 300 ms lets the scroll settle before the bounds
                    // are read.
                    waitForIdleSync()
                    Thread.sleep(300)
                    val bounds = android.graphics.Rect()
                    runOnMainSync {
                        // getGlobalVisibleRect returns false when no part of the button is
                        // visible, and check then throws.
                        check(watchButton!!.getGlobalVisibleRect(bounds))
                    }
                    val now = SystemClock.uptimeMillis()
                    sendPointerSync(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.exactCenterX(), bounds.exactCenterY(), 0))
                    // Both events share downTime now, and the up event is stamped 80 ms later.
                    sendPointerSync(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, bounds.exactCenterX(), bounds.exactCenterY(), 0))
                    // Returns null if no CatalogPlaybackActivity starts within 10 s.
                    playback = waitForMonitorWithTimeout(playerMonitor, 10000)
                        ?: throw IllegalStateException("WATCH MOVIE did not open shared player")
                    row.put("tapped", true)
                    val ready = SystemClock.uptimeMillis() + 45000
                    var selectedId = ""
                    var playerError: String? = null
                    var state = false
                    // Leaves the loop on success, on a player error or at the 45 s deadline,
                    // polling every 250 ms.
                    while (!state && playerError == null && SystemClock.uptimeMillis() < ready) {
                        runOnMainSync {
                            selectedId = client.currentMediaItem?.mediaId.orEmpty()
                            state = selectedId == "film:${film.id}" && client.playbackState == Player.STATE_READY && client.isPlaying
                            playerError = client.playerError?.let { "${it.errorCodeName}: ${it.cause}" }
                        }
                        if (!state && playerError == null) Thread.sleep(250)
                    }
                    row.put("selectedId", selectedId).put("correctId", selectedId == "film:${film.id}")
                    // A player error message is reported in preference to the generic timeout.
                    if (!state) throw IllegalStateException(playerError ?: "READY timeout")
                    row.put("media3", "READY").put("result", "NOT TESTED — FULL CONTROL SEQUENCE REQUIRED")
                } catch (exception: Exception) {
                    // Any failure for one film is recorded in its row, and the loop goes on to the
                    // next film.
                    row.put("result", "FAIL").put("error", exception.toString())
                } finally {
                    // Cleanup pauses the shared client and closes both activities, so the next
                    // film starts from a fresh CinemaActivity.
                    removeMonitor(playerMonitor)
                    runOnMainSync {
                        client.pause()
                        playback?.finish()
                        cinema.finish()
                    }
                    results.put(row)
                    out.writeText(results.toString(2))
                }
            }
            // The tested count includes failed rows.
            finish(0, Bundle().apply { putInt("tested", results.length()) })
        } catch (exception: Exception) {
            // Reached when the connection or a step outside the per-film handling fails.
            finish(1, Bundle().apply { putString("error", exception.toString()) })
        } finally {
            runOnMainSync { browser?.release() }
            out.writeText(results.toString(2))
        }
    }

    /**
     * Returns the view and all its descendants in depth-first preorder.
     */
    private fun View.descendants(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group ->
        (0 until group.childCount).flatMap { group.getChildAt(it).descendants() }
    } ?: emptyList())
}
