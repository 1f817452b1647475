/*
 * Builds the now-playing screen entirely in code, links it to a Player through MfahPlaybackBridge
 * in onStart, and releases that link in onStop. The companion functions pack a window of MediaItem
 * bundles, each carrying an "originalSource" string, into "queue" and "index" extras, plus an
 * optional "fullscreen" extra. onStart submits that queue only once, guarded by a `submitted` flag
 * that survives recreation. After that, a Player.Listener keeps the labels and buttons in sync
 * through update(). A main-thread handler runs a 500 ms ticker for the seek bar and a 3 s hide
 * timer for the fullscreen controls. Fullscreen works by moving the PlayerView from `page` onto
 * `frame`, and back again on exit.
 */
package com.raltefen

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide

import kotlinx.coroutines.launch

/** Media3 playback activity that preserves the contextual queue and exposes explicit shuffle/repeat modes. */
class CatalogPlaybackActivity : AppCompatActivity() {
    private lateinit var title: TextView
    private lateinit var artist: TextView
    private lateinit var status: TextView
    private lateinit var heading: TextView
    private lateinit var play: Button
    private lateinit var shuffle: Button
    private lateinit var repeat: Button
    private lateinit var elapsed: TextView
    private lateinit var seek: SeekBar
    private lateinit var artwork: ImageView
    private lateinit var video: PlayerView
    private lateinit var page: LinearLayout
    private lateinit var frame: FrameLayout
    /**
     * Assigned after the layout is built and shown only for video items; the call sites use safe
     * calls, so a missing button is a no-op.
     */
    private var fullscreenButton: Button? = null
    private var fullscreen = false
    /**
     * Position of `video` inside `page`, read just before fullscreen detaches it so that exiting
     * puts it back in the same slot.
     */
    private var videoIndex = 0
    /**
     * These two overlay buttons exist only while fullscreen is on and are nulled again on exit.
     */
    private var returnFromFullscreen: Button? = null
    private var scaleButton: Button? = null
    /**
     * Non-null from the bridge's connect callback until onStop; every control uses `player?.` and
     * so does nothing before connection.
     */
    private var player: Player? = null
    /**
     * True while the user holds the seek thumb; the ticker then stops overwriting the thumb
     * position.
     */
    private var dragging = false
    private var bridge: MfahPlaybackBridge? = null
    /**
     * Restored from the saved state so that a rotation or other recreation does not submit the
     * intent's queue a second time.
     */
    private var submitted = false
    /**
     * Media ids already sent to history by this activity instance.
     */
    private val recorded = mutableSetOf<String>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Checks `fullscreen` again when it runs, so a hide that fires after leaving fullscreen does
     * nothing.
     */
    private val hideVideoControls = Runnable { if (fullscreen) video.hideController() }

    /**
     * Removing first keeps at most one pending hide, so each call restarts the full 3 s countdown;
     * outside fullscreen it only cancels.
     */
    private fun scheduleVideoControlsHide() {
        handler.removeCallbacks(hideVideoControls)
        if (fullscreen) handler.postDelayed(hideVideoControls, 3_000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved state (a first launch) this is false.
        submitted = savedInstanceState?.getBoolean("submitted") == true
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            // This padding holds only until the insets listener below replaces it.
            setBackgroundColor(Color.rgb(8, 8, 13)); setPadding(dp(18), dp(30), dp(18), dp(16))
        }
        heading = label("NOW PLAYING", 15f); root.addView(heading)
        artwork = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setImageResource(R.drawable.mfah_logo) }
        // Height 0 with weight 1 gives the artwork and the video the leftover vertical space;
        // update() makes exactly one of them visible.
        root.addView(artwork, LinearLayout.LayoutParams(-1, 0, 1f))
        // The 3 s controller timeout matches the handler-driven hide used in fullscreen.
        video = PlayerView(this).apply { visibility = android.view.View.GONE; resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT; controllerAutoShow = true; controllerShowTimeoutMs = 3_000 }
        root.addView(video, LinearLayout.LayoutParams(-1, 0, 1f))
        title = label("Connecting…", 24f); root.addView(title)
        artist = label("", 16f); root.addView(artist)
        status = label("Connecting to MFAH player…", 13f); root.addView(status)
        // Bar units are seconds. The seek happens only on release: progress 95 becomes
        // seekTo(95000).
        seek = SeekBar(this).apply { setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener { override fun onStartTrackingTouch(bar: SeekBar) { dragging = true }; override fun onStopTrackingTouch(bar: SeekBar) { player?.seekTo(bar.progress * 1000L); dragging = false }; override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {} }) }
        root.addView(seek, LinearLayout.LayoutParams(-1, -2))
        elapsed = label("0:00 / 0:00", 12f); root.addView(elapsed)
        val controls = LinearLayout(this)
        controls.addView(button("PREV") { player?.seekToPreviousMediaItem() }, LinearLayout.LayoutParams(0, -2, 1f))
        // When playing it pauses. Otherwise it re-prepares after an error or in IDLE, rewinds to 0
        // when ENDED, and then plays, so one button also retries after a failure.
        play = button("PLAY") { player?.let { if (it.isPlaying) it.pause() else { if (it.playerError != null || it.playbackState == Player.STATE_IDLE) it.prepare(); if (it.playbackState == Player.STATE_ENDED) it.seekTo(0); it.play() } } }
        controls.addView(play, LinearLayout.LayoutParams(0, -2, 1f))
        controls.addView(button("NEXT") { player?.seekToNextMediaItem() }, LinearLayout.LayoutParams(0, -2, 1f))
        root.addView(controls)
        val modes = LinearLayout(this)
        shuffle = button("SHUFFLE") { player?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled } }
        // Cycles 0→1→2→0, which Media3 defines as REPEAT_MODE_OFF, ONE and ALL.
        repeat = button("REPEAT") { player?.let { it.repeatMode = (it.repeatMode + 1) % 3 } }
        modes.addView(shuffle, LinearLayout.LayoutParams(0, -2, 1f))
        modes.addView(repeat, LinearLayout.LayoutParams(0, -2, 1f))
        modes.addView(button("QUEUE") { showQueue() }, LinearLayout.LayoutParams(0, -2, 1f))
        root.addView(modes)
        root.addView(button("BACK TO MEDIA") { finish() })
        // Replaces the constructor padding with 16/12 dp plus the system bar insets and returns
        // the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { contentView, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            contentView.setPadding(dp(16) + bars.left, dp(12) + bars.top, dp(16) + bars.right, dp(12) + bars.bottom)
            insets
        }
        page = root
        // The frame wraps the page so fullscreen can lay the video full-size over the hidden page.
        frame = FrameLayout(this).apply { addView(root, FrameLayout.LayoutParams(-1, -1)) }
        val fullscreenControl = button("FULLSCREEN VIDEO") { toggleFullscreen() }
        // Inserted at index 1, just under the heading, which moves the artwork down a slot;
        // videoIndex is read at toggle time, so it still matches.
        root.addView(fullscreenControl, 1); fullscreenButton = fullscreenControl
        // Choices 0–4 index the speed array (choice 2 → 1.25f); choice 5 opens a second dialog
        // listing AudioProfiles names.
        root.addView(button("PLAYBACK OPTIONS") { AlertDialog.Builder(this).setTitle("Playback options").setItems(arrayOf("Speed 0.75x","Speed 1x","Speed 1.25x","Speed 1.5x","Speed 2x","Sound profile")) { _, choice -> if (choice < 5) { player?.setPlaybackSpeed(floatArrayOf(.75f,1f,1.25f,1.5f,2f)[choice]) } else AlertDialog.Builder(this).setTitle("Sound profile — ${AudioProfiles.status}").setItems(AudioProfiles.names) { _, profile -> AudioProfiles.select(this, profile) }.setNegativeButton("CLOSE", null).show() }.setNegativeButton("CLOSE", null).show() })
        video.setShowSubtitleButton(true)
        video.setFullscreenButtonClickListener { toggleFullscreen() }
        // The overlay buttons follow the controller's visibility; showing it starts the hide timer
        // and hiding it cancels the timer.
        video.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            returnFromFullscreen?.visibility = visibility
            scaleButton?.visibility = visibility
            if (visibility == android.view.View.VISIBLE) scheduleVideoControlsHide() else handler.removeCallbacks(hideVideoControls)
        })
        setContentView(frame)
    }

    override fun onStart() {
        super.onStart()
        // The first lambda runs once a player is available: it attaches the player to the view and
        // listener, draws the state, and starts the ticker. The second lambda shows bridge status
        // text.
        val playbackBridge = MfahPlaybackBridge(this, {
            player = it; video.player = it; it.addListener(listener); update(); handler.post(ticker)
        }) { status.text = it }
        // Skipped when already submitted or when the extra is missing or empty. Each bundle is
        // rebuilt with its URI taken from "originalSource".
        if (!submitted) intent.getParcelableArrayListExtra<Bundle>("queue")?.takeIf { it.isNotEmpty() }?.let { bundles ->
            val items = bundles.map { bundle ->
                MediaItem.fromBundle(bundle).buildUpon().setUri(MFAHVideoSourceResolver.requireDirectSource(bundle.getString("originalSource"))).build()
            }
            // A missing index starts at item 0; the flag is set only after playQueue has been
            // called.
            playbackBridge.playQueue(items, intent.getIntExtra("index",0)); submitted = true
        }
        bridge = playbackBridge
    }

    override fun onSaveInstanceState(outState: Bundle) { outState.putBoolean("submitted", submitted); super.onSaveInstanceState(outState) }

    override fun onStop() {
        handler.removeCallbacks(ticker); handler.removeCallbacks(hideVideoControls)
        // Leaving the screen pauses video; a configuration change does not.
        if (!isChangingConfigurations && player?.currentMediaItem.isVideo()) player?.pause()
        // The view and listener are detached before the bridge is released, and a new bridge is
        // created on the next onStart.
        video.player = null; player?.removeListener(listener); player = null; bridge?.release(); bridge = null; super.onStop()
    }
    /**
     * Unknown or negative durations clamp to 0 and the max stays at least 1. For 215,400 ms at
     * 61,900 ms the max is 215, progress is 61, and the text reads "1:01 / 3:35". It reposts
     * itself every 500 ms until onStop removes it.
     */
    private val ticker = object : Runnable { override fun run() { player?.let { p -> val duration = p.duration.coerceAtLeast(0L); if (!dragging) { seek.max = (duration / 1000).toInt().coerceAtLeast(1); seek.progress = (p.currentPosition / 1000).toInt() }; elapsed.text = "${time(p.currentPosition)} / ${time(duration)}" }; handler.postDelayed(this, 500) } }

    private val listener = object : Player.Listener {
        // onEvents fires for every batch of player changes, so update() redraws the whole UI each
        // time.
        override fun onEvents(player: Player, events: Player.Events) { update() }
        override fun onPlayerError(error: PlaybackException) { status.text = "Playback failed: ${error.errorCodeName}. Check connection and retry PLAY." }
        // Called on every start of playback; recordHistory drops repeats.
        override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) recordHistory() }
    }

    /**
     * A "fullscreen" extra is consumed the first time a video item is current, so later updates do
     * not re-enter fullscreen. The artwork tag holds the last loaded URI, so Glide reloads only
     * when it changes. Status text priority: error, no item, buffering, playing (index 2 of 5
     * shows "Playing • 3 / 5"), ended, and otherwise paused.
     */
    private fun update() { val p = player ?: return; val item = p.currentMediaItem; val meta = item?.mediaMetadata; title.text = meta?.title ?: "Choose a song in Media"; artist.text = listOfNotNull(meta?.artist, meta?.albumTitle).joinToString(" • "); val video = item.isVideo(); if (video && intent.getBooleanExtra("fullscreen", false)) { intent.removeExtra("fullscreen"); if (!fullscreen) toggleFullscreen() }; fullscreenButton?.visibility = if (video) android.view.View.VISIBLE else android.view.View.GONE; heading.text = if (video) "MFAH VIDEO" else "MFAH MUSIC • NOW PLAYING"; this.video.visibility = if (video) android.view.View.VISIBLE else android.view.View.GONE; artwork.visibility = if (video) android.view.View.GONE else android.view.View.VISIBLE; val art = meta?.artworkUri?.toString(); if (artwork.tag != art) { artwork.tag = art; Glide.with(this).load(art).placeholder(R.drawable.mfah_logo).error(R.drawable.mfah_logo).into(artwork) }; play.text = if (p.isPlaying) "PAUSE" else "PLAY"; shuffle.text = if (p.shuffleModeEnabled) "SHUFFLE ON" else "SHUFFLE"; repeat.text = when (p.repeatMode) { Player.REPEAT_MODE_ONE -> "REPEAT 1"; Player.REPEAT_MODE_ALL -> "REPEAT ALL"; else -> "REPEAT OFF" }; status.text = p.playerError?.let { "Playback failed: ${it.errorCodeName}" } ?: when { null == item -> "Open Media and select a song or video."; p.playbackState == Player.STATE_BUFFERING -> "Buffering…"; p.isPlaying -> "Playing • ${p.currentMediaItemIndex + 1} / ${p.mediaItemCount}"; p.playbackState == Player.STATE_ENDED -> "Finished"; else -> "Paused" }; seek.isEnabled = p.isCurrentMediaItemSeekable }

    /**
     * Entering uses a landscape sensor when the video is wider than tall, such as 1920×1080, and
     * the full sensor otherwise or when the size is unavailable. It moves the video onto the
     * frame, adds fresh overlay buttons, and hides the system bars behind swipe-to-reveal. Exiting
     * reverses each step.
     */
    private fun toggleFullscreen() {
        fullscreen = !fullscreen
        if (fullscreen) {
            video.resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            val size = player?.videoSize
            requestedOrientation = if (size != null && size.width > size.height) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            // The page is hidden rather than removed, so its views keep their state for the
            // return.
            videoIndex = page.indexOfChild(video); page.removeView(video); page.visibility = android.view.View.GONE
            frame.addView(video, FrameLayout.LayoutParams(-1, -1))
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // Added after the video, so it draws on top of it.
            returnFromFullscreen = button("EXIT FULLSCREEN") { toggleFullscreen() }.also { frame.addView(it, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END)) }
            // The label names the current mode and then the one a tap switches to; each tap also
            // re-shows the controller and restarts the hide timer.
            scaleButton = button("FILL • SWITCH TO FIT") {
                val fill = video.resizeMode == androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                video.resizeMode = if (fill) androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT else androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                scaleButton?.text = if (fill) "FIT • SWITCH TO FILL" else "FILL • SWITCH TO FIT"
                video.showController(); scheduleVideoControlsHide()
            }.also { frame.addView(it, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START)) }
            video.showController()
            scheduleVideoControlsHide()
            WindowCompat.getInsetsController(window, frame).apply { systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE; hide(WindowInsetsCompat.Type.systemBars()) }
        } else {
            handler.removeCallbacks(hideVideoControls)
            video.resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            WindowCompat.setDecorFitsSystemWindows(window, true)
            frame.removeView(video)
            returnFromFullscreen?.let { frame.removeView(it) }
            scaleButton?.let { frame.removeView(it) }
            scaleButton = null
            returnFromFullscreen = null
            // Re-adding needs fresh weighted LayoutParams, because the frame's params were set
            // while the video sat in fullscreen.
            page.addView(video, videoIndex, LinearLayout.LayoutParams(-1, 0, 1f)); page.visibility = android.view.View.VISIBLE
            WindowCompat.getInsetsController(window, frame).show(WindowInsetsCompat.Type.systemBars())
        }
    }
    /**
     * Back leaves fullscreen first, and only a second press finishes the activity.
     */
    @Deprecated("Compatibility back handler") override fun onBackPressed() { if (fullscreen) toggleFullscreen() else super.onBackPressed() }
    /**
     * Items are listed by playlist index, so shuffle does not reorder them; a missing title shows
     * as an empty row. A tap jumps to that item's default position and plays.
     */
    private fun showQueue() { val p = player ?: return; AlertDialog.Builder(this).setTitle("Playing queue").setItems((0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaMetadata.title?.toString().orEmpty() }.toTypedArray()) { _, index -> p.seekToDefaultPosition(index); p.play() }.setNegativeButton("CLOSE", null).show() }

    private fun recordHistory() {
        // The type comes from the id prefix. "episode:12:345" sends id "345", type "episode" and
        // "12" as the second segment. A plain id sends itself, as "video" or "track". The position
        // is taken at the moment playback starts.
        val p = player ?: return; val item = p.currentMediaItem
        // Album items are not recorded; every other media id is recorded once per activity.
        if (item == null || item.mediaId.startsWith("album:") || !recorded.add(item.mediaId)) return
        // History is best effort; failures are ignored.
        lifecycleScope.launch { try { MFAHPlaybackHistory().recordPlayback(item.mediaId.substringAfterLast(':'), if (item.mediaId.startsWith("podcast:") || item.mediaId.startsWith("episode:")) "episode" else if (item.isVideo()) "video" else "track", item.mediaMetadata.title.toString(), item.mediaMetadata.artist?.toString().orEmpty(), (if (item.mediaId.startsWith("podcast:") || item.mediaId.startsWith("episode:")) item.mediaId.split(':').getOrNull(1).orEmpty() else ""), artworkUrl = item.mediaMetadata.artworkUri?.toString().orEmpty(), sourceUrl = item.localConfiguration?.uri?.toString().orEmpty(), positionMs = p.currentPosition.coerceAtLeast(0), durationMs = p.duration.coerceAtLeast(0), completed = false) } catch (e: Exception) { } }
    }

    /**
     * A null item or one without video metadata counts as not a video.
     */
    private fun MediaItem?.isVideo() = this?.mediaMetadata?.mediaType == MediaMetadata.MEDIA_TYPE_VIDEO

    private fun label(text: String, size: Float) = TextView(this).apply { this.text = text; textSize = size; setTextColor(Color.WHITE); gravity = Gravity.CENTER; setPadding(0, dp(5), 0, dp(5)) }
    private fun button(text: String, action: () -> Unit) = Button(this).apply { this.text = text; textSize = 12f; setOnClickListener { action() } }
    /**
     * Truncates, so 18 dp at density 2.75 gives 49 px rather than 49.5.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Negative input shows "0:00"; 125,000 ms shows "2:05", and minutes are not wrapped into
     * hours.
     */
    private fun time(ms: Long): String { val s = ms.coerceAtLeast(0) / 1000; return "%d:%02d".format(s / 60, s % 60) }

    companion object {
        /** Opens a slice of up to 50 items around the given index. */
        fun openItems(context: Context, items: List<MediaItem>, index: Int = 0, fullscreen: Boolean = false) {
            // This require is not caught here, so callers receive the IllegalArgumentException
            // directly.
            require(items.isNotEmpty()) { "No playable records returned" }
            // The window starts up to 25 items before the index. Index 60 of 100 gives offset 35,
            // items 35–84 and a start index of 25; index 10 gives offset 0 and keeps index 10.
            val offset = (index - 25).coerceAtLeast(0)
            // Each item's current URI goes through requireDirectSource, and the result is stored
            // for onStart to rebuild the item from.
            val window = items.drop(offset).take(50).map { item ->
                val direct = MFAHVideoSourceResolver.requireDirectSource(item.localConfiguration?.uri?.toString())
                item.toBundle().apply { putString("originalSource", direct) }
            }
            context.startActivity(Intent(context, CatalogPlaybackActivity::class.java)
                .putParcelableArrayListExtra("queue", ArrayList(window)).putExtra("index", index - offset)
                .putExtra("fullscreen", fullscreen))
        }

        /** Plays an album's video when the album is free or purchased. */
        fun openAlbumVideo(context: Context, album: MfaAlbum) {
            // Every require below throws IllegalArgumentException, which the catch shows as a
            // dialog instead of opening the player.
            try {
                require(album.id?.let { it > 0 } == true) { "Missing original album ID" }
                // Allowed when isPaid is 0, or when isPaid is 1 and isAlbumPurchased is 1; any
                // other isPaid value is rejected.
                require(album.isPaid == 0 || (album.isPaid == 1 && album.isAlbumPurchased == 1)) { "ACCESS_DENIED: original album entitlement is missing or unpurchased" }
                val source = MFAHVideoSourceResolver.requireDirectSource(album.albumVideoUrl)
                // The "album:" prefix makes recordHistory skip this item.
                val item = MediaItem.Builder().setMediaId("album:${album.id}:video").setUri(source)
                    .setMediaMetadata(MediaMetadata.Builder().setTitle(album.title).setAlbumTitle(album.title).setMediaType(MediaMetadata.MEDIA_TYPE_VIDEO).build()).build()
                // A single-item queue with no fullscreen extra, so the user enters fullscreen by
                // hand.
                context.startActivity(Intent(context, CatalogPlaybackActivity::class.java)
                    .putParcelableArrayListExtra("queue", arrayListOf(item.toBundle().apply { putString("originalSource", source) }))
                    .putExtra("index", 0))
            } catch (e: IllegalArgumentException) {
                AlertDialog.Builder(context).setTitle("Media unavailable").setMessage(e.message).setPositiveButton("OK", null).show()
            }
        }

        /** Plays a window of up to 50 items around the tapped track. */
        fun open(context: Context, track: MfaTrack, queue: List<MfaTrack> = listOf(track)) {
            try {
                // Fails early when the tapped track has no playable source.
                MFAHVideoSourceResolver.resolve(track)
                // An empty queue falls back to the tapped track alone.
                val requested = queue.ifEmpty { listOf(track) }
                // Keeps only items of the same kind (video or not) as the tapped track, so a queue
                // never mixes the two.
                val candidates = requested.filter { CatalogProjection.isVideo(it) == CatalogProjection.isVideo(track) }
                val entries = candidates
                    .filter { runCatching { MFAHVideoSourceResolver.resolve(it) }.isSuccess }
                    .toMutableList()
                // The tapped track has already resolved and matches its own kind, so it is missing
                // here only when the caller's queue lacked it; it is then appended at the end.
                if (entries.none { it.id == track.id && it.url == track.url }) entries.add(track)
                // Matching needs both id and url, and after the append this index is never −1.
                val sourceIndex = entries.indexOfFirst { it.id == track.id && it.url == track.url }
                // Same 50-item windowing as openItems, centred on the tapped track.
                val offset = (sourceIndex - 25).coerceAtLeast(0)
                val window = entries.drop(offset).take(50).map { item ->
                    val artwork = MFAHArtwork.track(item)
                    // The media id is the bare numeric id, so history sends it unchanged and types
                    // it by video metadata alone.
                    MediaItem.Builder().setMediaId(item.id.toString()).setUri(MFAHVideoSourceResolver.resolve(item))
                        .setMediaMetadata(MediaMetadata.Builder()
                            .setTitle(item.title?.takeIf { it.isNotBlank() } ?: "Untitled catalog item #${item.id}")
                            .setArtist(item.artist.orEmpty().joinToString { it.name ?: "" })
                            .setSubtitle(item.artist.orEmpty().joinToString { it.name ?: "" })
                            .setAlbumTitle(item.albumName)
                            .setArtworkUri(artwork?.let { Uri.parse(it) })
                            .setMediaType(if (CatalogProjection.isVideo(item)) MediaMetadata.MEDIA_TYPE_VIDEO else MediaMetadata.MEDIA_TYPE_MUSIC)
                            .build())
                        .build()
                        .toBundle()
                        .apply { putString("originalSource", MFAHVideoSourceResolver.resolve(item)) }
                }
                // Compares against the kind-filtered list, so only items that failed to resolve
                // trigger the notice.
                if (entries.size < candidates.size) {
                    Toast.makeText(context, "Unavailable tracks are excluded from the queue; select them in Media for the source error.", Toast.LENGTH_LONG).show()
                }
                context.startActivity(Intent(context, CatalogPlaybackActivity::class.java)
                    .putParcelableArrayListExtra("queue", ArrayList(window))
                    .putExtra("index", sourceIndex - offset))
            } catch (e: IllegalArgumentException) {
                // Shows the message of the IllegalArgumentException thrown while building the
                // queue, and the activity is not started.
                AlertDialog.Builder(context).setTitle("Media unavailable")
                    .setMessage(e.message).setPositiveButton("OK", null).show()
            }
        }
    }
}
