/*
 * Drives the app's series screens on a device and records, for each selected fixture episode,
 * whether routing, playback and the player controls behave as expected. onCreate reads three
 * string arguments into filters and then calls start, which runs onStart on a separate
 * instrumentation thread. onStart connects a MediaBrowser to the playback service, opens the
 * detail screen for each episode that passes the filters, taps its row, and checks the player
 * through a fixed chain of UI taps and session reads. Each episode becomes one JSON row in a
 * shared report array, which is rewritten to a file after every row and again at the end. View and
 * session reads happen inside runOnMainSync, while sleeps and waits stay on the instrumentation
 * thread.
 */
package com.raltefen

import android.app.Activity
import android.app.Instrumentation
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class SeriesUiDeviceProbe : Instrumentation() {
    /**
     * -1 means no series filter: any negative value lets every fixture series through the filter
     * in onStart. The value also appears in the output file name.
     */
    private var seriesFilter = -1
    /**
     * An empty set means every episode is tested. The argument is split on commas and non-numeric
     * pieces are dropped, so "3,x,7" becomes {3, 7}.
     */
    private var episodeFilter = emptySet<Int>()
    /**
     * When true, episodes with a blank video URL are skipped entirely instead of being reported as
     * BLOCKED.
     */
    private var sourcesOnly = false

    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        // A missing or non-numeric "series" argument falls back to -1, which means all series.
        seriesFilter = arguments?.getString("series")?.toIntOrNull() ?: -1
        episodeFilter = arguments?.getString("episodes")
            ?.split(',')?.mapNotNull(String::toIntOrNull)?.toSet() ?: emptySet()
        // Only the exact string "true" turns this on; any other value, or no value, leaves it
        // false.
        sourcesOnly = arguments?.getString("sourcesOnly") == "true"
        // start() runs onStart on a new thread, so all three filters must be assigned before this
        // call.
        start()
    }

    override fun onStart() {
        var browser: MediaBrowser? = null
        val report = JSONArray()
        // The series filter is part of the name, so an unfiltered run writes to a file ending in
        // "-1.json".
        val output = File(targetContext.filesDir, "build46-series-ui-$seriesFilter.json")
        try {
            lateinit var future: ListenableFuture<MediaBrowser>
            // The browser is built on the main thread, and the returned future is resolved off it.
            // A timeout or connection failure throws into the outer catch, which finishes the run
            // with code 1.
            runOnMainSync {
                future = MediaBrowser.Builder(
                    targetContext,
                    SessionToken(targetContext, ComponentName(targetContext, MfahPlaybackService::class.java))
                ).buildAsync()
            }
            val session = future.get(30, TimeUnit.SECONDS)
            browser = session
            val series = CreatorFixtures.sitcomFixtures
                .filter { seriesFilter < 0 || it.id == seriesFilter }
            for (show in series) {
                for (season in show.seasons) {
                    for (episode in season.episodes) {
                        // An episode is tested only if the id filter is empty or contains its id.
                        if (episodeFilter.isNotEmpty() && episode.id !in episodeFilter) continue
                        if (sourcesOnly && episode.videoUrl.isBlank()) continue
                        // This is the mediaId the session must report for this episode; for
                        // example, show 4 and episode 12 give "episode:4:12".
                        val selectedId = "episode:${show.id}:${episode.id}"
                        val row = JSONObject()
                            .put("series", show.title)
                            .put("seriesId", show.id)
                            .put("season", season.seasonNumber)
                            .put("seasonId", season.id)
                            .put("episode", episode.episodeNumber)
                            .put("episodeId", episode.id)
                            .put("title", episode.title)
                            .put("source", episode.videoUrl)
                            .put("artwork", episode.thumbnailUrl)
                        var detail: Activity? = null
                        var player: Activity? = null
                        // The monitor is registered before the tap so that the player activity
                        // launch is caught. Passing false means it does not block the launch. The
                        // finally block removes it for every episode, whichever way the episode
                        // ends.
                        val monitor = addMonitor(
                            CatalogPlaybackActivity::class.java.name, null, false
                        )
                        try {
                            // A failed check throws IllegalStateException. The per-episode catch
                            // turns it into a FAIL row, and the loop moves on to the next episode.
                            check(
                                episode.seriesId == show.id &&
                                    episode.seasonId == season.id &&
                                    episode.seasonNumber == season.seasonNumber
                            ) { "Original parent relationship mismatch" }

                            // startActivitySync blocks until the detail activity is running.
                            // NEW_TASK is added because the intent is started from the target
                            // context rather than from an activity.
                            detail = startActivitySync(
                                Intent(targetContext, SeriesDetailActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("SERIES_ID", show.id)
                                    .putExtra("SEASON_ID", season.id)
                            )
                            waitForIdleSync()
                            // The label must equal the row text exactly, because tap compares the
                            // whole text for equality.
                            val label = "S${season.seasonNumber} E${episode.episodeNumber}: " +
                                episode.title
                            tap(detail!!, label)
                            row.put("detailRouting", true)
                            // For a blank source, detail routing still counts as passed.
                            // `continue` inside the try still runs finally, so the BLOCKED row is
                            // saved and the detail activity is finished.
                            if (episode.videoUrl.isBlank()) {
                                row.put("result", "BLOCKED")
                                    .put("error", "SOURCE_UNAVAILABLE: original episode has no video URL")
                                sendKeyDownUpSync(KeyEvent.KEYCODE_BACK)
                                continue
                            }

                            // This waits up to 10 s for the monitor to see the player activity. A
                            // null result raises an error, and the row is marked FAIL.
                            player = waitForMonitorWithTimeout(monitor, 10_000)
                                ?: error("Episode tap did not open shared player")
                            var ready = false
                            var failure: String? = null
                            // The session is polled every 250 ms for up to 45 s. The loop exits
                            // early once the selected item is playing and READY, or as soon as a
                            // player error appears.
                            val deadline = SystemClock.uptimeMillis() + 45_000
                            while (!ready && failure == null &&
                                SystemClock.uptimeMillis() < deadline
                            ) {
                                runOnMainSync {
                                    ready = session.currentMediaItem?.mediaId == selectedId &&
                                        session.isPlaying &&
                                        session.playbackState == Player.STATE_READY
                                    failure = session.playerError?.let {
                                        "${it.errorCodeName}: ${it.cause}"
                                    }
                                }
                                if (!ready && failure == null) Thread.sleep(250)
                            }
                            // If the deadline passed without a player error, the message names the
                            // selectedId instead.
                            check(ready) {
                                failure ?: "Selected episode did not reach READY: $selectedId"
                            }
                            var selectedTitle = ""
                            runOnMainSync {
                                // A null title becomes the string "null" through toString, so the
                                // check below fails and reports that text.
                                selectedTitle = session.currentMediaItem
                                    ?.mediaMetadata?.title.toString()
                            }
                            check(selectedTitle == episode.title) {
                                "Selected title mismatch: $selectedTitle"
                            }
                            row.put("selectedTitle", selectedTitle)
                            row.put("media3", "READY").put("selectedId", selectedId)

                            // Playback must advance at least 10 s within 60 s, polled every 500
                            // ms. For example, if before is 2000, after must reach 12000. A player
                            // error also ends the wait early.
                            var before = 0L
                            runOnMainSync { before = session.currentPosition }
                            val advanceDeadline = SystemClock.uptimeMillis() + 60_000
                            var after = 0L
                            do {
                                Thread.sleep(500)
                                runOnMainSync {
                                    after = session.currentPosition
                                    failure = session.playerError?.errorCodeName
                                }
                            } while (after - before < 10_000 &&
                                failure == null &&
                                SystemClock.uptimeMillis() < advanceDeadline
                            )
                            row.put("startMs", before).put("afterMs", after)
                            check(after - before >= 10_000) { "Position did not advance ten seconds" }

                            // A pause is judged by isPlaying becoming false. A resume is judged by
                            // playWhenReady, so a resumed player that is still buffering passes.
                            tap(player!!, "PAUSE")
                            Thread.sleep(250)
                            var paused = false
                            runOnMainSync { paused = !session.isPlaying }
                            check(paused) { "Check failed." }
                            tap(player!!, "PLAY")
                            Thread.sleep(500)
                            var resumed = false
                            runOnMainSync { resumed = session.playWhenReady }
                            check(resumed) { "Check failed." }
                            row.put("pauseResume", true)

                            var seek = Rect()
                            // This uses the first SeekBar in depth-first order of the player
                            // window, and first() throws if there is none. The bar's bounds are
                            // read in screen coordinates.
                            runOnMainSync {
                                seek = player!!.window.decorView.descendants()
                                    .filterIsInstance<SeekBar>()
                                    .first().let { bar ->
                                        Rect().also { bar.getGlobalVisibleRect(it) }
                                    }
                            }
                            // The tap lands at a quarter of the bar's width, vertically centred.
                            // For example, a bar with left 100 and width 800 gets tapped at x =
                            // 300. After 1.5 s the position must be past 30 s.
                            touch(
                                seek.left + seek.width() * 0.25f,
                                seek.exactCenterY()
                            )
                            Thread.sleep(1_500)
                            var seeked = 0L
                            runOnMainSync { seeked = session.currentPosition }
                            check(seeked > 30_000) { "Seek control did not move playback: $seeked" }
                            row.put("seekMs", seeked)

                            // Fullscreen passes only if the first PlayerView has a non-zero size
                            // and is in zoom resize mode.
                            tap(player!!, "FULLSCREEN VIDEO")
                            Thread.sleep(1_000)
                            var width = 0
                            var height = 0
                            var fill = false
                            runOnMainSync {
                                val v = player!!.window.decorView.descendants()
                                    .filterIsInstance<PlayerView>()
                                    .first()
                                width = v.width
                                height = v.height
                                fill = v.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            }
                            check(width > 0 && height > 0 && fill) { "Fullscreen surface/aspect mode invalid" }
                            row.put("fullscreenWidth", width).put("fullscreenHeight", height)
                                .put("proportionalFill", fill)

                            // The fill/fit button changes its label. Tapping "FILL • SWITCH TO
                            // FIT" must set FIT mode, and the second tap looks up the swapped
                            // label to return to FILL. tap throws if that label is not found.
                            tap(player!!, "FILL • SWITCH TO FIT")
                            var fit = false
                            runOnMainSync {
                                fit = player!!.window.decorView.descendants()
                                    .filterIsInstance<PlayerView>()
                                    .first().resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT
                            }
                            check(fit) { "FIT control did not change aspect mode" }
                            tap(player!!, "FIT • SWITCH TO FILL")

                            // After 3.5 s, no shown TextView may read "EXIT FULLSCREEN"; a view
                            // counts as hidden once it or any ancestor is not visible.
                            Thread.sleep(3_500)
                            var hidden = false
                            runOnMainSync {
                                hidden = player!!.window.decorView.descendants()
                                    .filterIsInstance<TextView>().none {
                                        it.text.toString() == "EXIT FULLSCREEN" && it.isShown
                                    }
                            }
                            check(hidden) { "Fullscreen controls did not auto-hide" }
                            row.put("fillFitToggle", true).put("controlsAutoHide", true)
                            // A screenshot is saved only for episode number 1 of each season. It
                            // goes to a file keyed by series id and season number, so later runs
                            // overwrite it.
                            if (episode.episodeNumber == 1) {
                                uiAutomation.takeScreenshot()?.let { image ->
                                    val file = File(
                                        targetContext.filesDir,
                                        "build46-fullscreen-${show.id}-${season.seasonNumber}.png"
                                    )
                                    FileOutputStream(file).use {
                                        image.compress(Bitmap.CompressFormat.PNG, 100, it)
                                    }
                                    // The bitmap is recycled after it has been written, freeing
                                    // its pixels before the next episode.
                                    image.recycle()
                                }
                            }

                            // Back from fullscreen should leave fullscreen while the same item keeps playing.
                            sendKeyDownUpSync(KeyEvent.KEYCODE_BACK)
                            Thread.sleep(700)
                            var sameAfterExit = false
                            var exited = false
                            var canNext = false
                            // exited means the non-fullscreen "FULLSCREEN VIDEO" control is shown
                            // again. canNext is read here, in the same main-thread block, for the
                            // NEXT/PREV branch below.
                            runOnMainSync {
                                sameAfterExit = session.currentMediaItem?.mediaId == selectedId
                                canNext = session.hasNextMediaItem()
                                exited = player!!.window.decorView.descendants()
                                    .any {
                                        it is TextView &&
                                            it.text.toString() == "FULLSCREEN VIDEO" &&
                                            it.isShown
                                    }
                            }
                            check(sameAfterExit && exited) { "Check failed." }
                            row.put("exitFullscreenContinuity", true)

                            // NEXT/PREV are only exercised when the queue has a following item.
                            if (!canNext) {
                                row.put("nextPrevious", "END_OF_QUEUE")
                            } else {
                                // NEXT must change the mediaId within 400 ms, and PREV must then
                                // bring back exactly the original selectedId.
                                tap(player!!, "NEXT")
                                Thread.sleep(400)
                                var changedForward = false
                                runOnMainSync {
                                    changedForward = session.currentMediaItem?.mediaId != selectedId
                                }
                                check(changedForward) { "Check failed." }
                                tap(player!!, "PREV")
                                Thread.sleep(400)
                                var restored = false
                                runOnMainSync {
                                    restored = session.currentMediaItem?.mediaId == selectedId
                                }
                                check(restored) { "Check failed." }
                                row.put("nextPrevious", true)
                            }
                            tap(player!!, "BACK TO MEDIA")
                            // player is cleared after leaving it, so finally does not finish it
                            // again. The detail activity stays open and is checked for the episode
                            // row below.
                            player = null
                            waitForIdleSync()
                            var catalogRestored = false
                            runOnMainSync {
                                // The catalog counts as retained when the detail window still
                                // holds a TextView whose text equals the tapped label.
                                catalogRestored = detail!!.window.decorView.descendants().any {
                                    it is TextView && it.text.toString() == label
                                }
                            }
                            check(catalogRestored) { "Check failed." }
                            row.put("catalogRetained", true)
                            row.put("result", "PASS_PLAYBACK_AND_CONTROLS")
                        } catch (error: Exception) {
                            row.put("result", "FAIL").put("error", error.toString())
                            Log.e("MFAH_STABILITY", "Series UI $selectedId", error)
                        } finally {
                            // Cleanup runs for every episode. It finishes both activities and
                            // pauses the session so that the next episode starts from a clean
                            // state. Rewriting the report after each row keeps the results
                            // gathered so far on disk if a later episode stops the run.
                            removeMonitor(monitor)
                            runOnMainSync {
                                player?.finish()
                                detail?.finish()
                                session.pause()
                            }
                            report.put(row)
                            output.writeText(report.toString(2))
                            Log.i("MFAH_STABILITY", row.toString())
                        }
                    }
                }
            }
            // "tested" counts every row, including FAIL and BLOCKED rows, not only passes.
            finish(0, Bundle().apply {
                putInt("tested", report.length())
            })
        } catch (error: Exception) {
            // Status 1 covers browser connection failures and any exception raised outside the
            // per-episode try.
            finish(1, Bundle().apply {
                putString("error", error.toString())
            })
        } finally {
            // The browser is released on the main thread whether or not the run succeeded. The
            // report is written once more, so it exists even when no episode ran.
            runOnMainSync { browser?.release() }
            output.writeText(report.toString(2))
        }
    }

    /**
     * Walks the tree pre-order: the view itself comes first, then each child's subtree in child
     * order. That order decides which match first() and firstOrNull() pick. Callers invoke it
     * inside runOnMainSync.
     */
    private fun View.descendants(): List<View> = listOf(this) + if (this is ViewGroup) {
        (0 until childCount).flatMap { getChildAt(it).descendants() }
    } else emptyList()

    /**
     * Sends a down and an up at the same point, 80 ms apart in event time. Each sendPointerSync
     * waits until the app has handled the event.
     */
    private fun touch(x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        sendPointerSync(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        sendPointerSync(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Finds the first TextView whose text equals the given text exactly; Button counts because it
     * extends TextView. It brings the view on screen, then taps the centre of its visible part
     * within the window, and throws if the control is missing or off screen.
     */
    private fun tap(root: Activity, text: String) {
        var target: View? = null
        runOnMainSync {
            val candidate = root.window.decorView.descendants()
                .firstOrNull { it is TextView && it.text.toString() == text }
                ?: error("Visible control missing: $text")
            target = candidate
            // The true flag asks for an immediate scroll rather than an animated one, so the
            // bounds measured later are final.
            candidate.requestRectangleOnScreen(Rect(0, 0, candidate.width, candidate.height), true)
            var parent = candidate.parent
            // The nearest ScrollView ancestor scrolls so that the control's top sits half a
            // viewport below the top. For example, top 1500 in a 1000-high ScrollView gives
            // scrollTo(0, 1000). The maxOf clamps near-top controls to 0.
            while (parent is View) {
                if (parent is ScrollView) {
                    val bounds = Rect(0, 0, candidate.width, candidate.height)
                    parent.offsetDescendantRectToMyCoords(candidate, bounds)
                    parent.scrollTo(0, maxOf(bounds.top - parent.height / 2, 0))
                    break
                }
                parent = parent.parent
            }
        }
        // Waiting for idle and then 200 ms more lets the scroll and layout settle before the
        // bounds are measured.
        waitForIdleSync()
        Thread.sleep(200)
        val bounds = Rect()
        runOnMainSync {
            val view = target!!
            // getGlobalVisibleRect returns false when the view is fully clipped, for example when
            // it is scrolled out or hidden.
            check(view.getGlobalVisibleRect(bounds)) { "Control not visible: $text" }
            val window = Rect()
            root.window.decorView.getWindowVisibleDisplayFrame(window)
            // intersect shrinks bounds to the part inside the visible window frame, so the touch
            // below lands inside the app window.
            check(bounds.intersect(window)) { "Control outside app window: $text" }
        }
        touch(bounds.exactCenterX(), bounds.exactCenterY())
        waitForIdleSync()
    }
}
