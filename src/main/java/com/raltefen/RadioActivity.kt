/*
 * Builds a radio station picker entirely in code and drives playback through a media controller.
 * The optional "FILTER_CATEGORY" extra narrows the station list before one card per station is
 * built. On start, a playback engine is created and reports its player. Once a MediaController
 * arrives, player events and each station tap funnel into updateUI. That method rebuilds the
 * status texts and every card's button label from the player's current item and playing state, and
 * onStop tears the engine down again.
 */
package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.firestore.FirebaseFirestore

class RadioActivity : AppCompatActivity() {

    private val db = FirebaseFirestore.getInstance()

    private var playbackEngine: MfahPlaybackEngine? = null
    private var controller: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null

    private lateinit var nowPlayingText: TextView
    private lateinit var statusText: TextView

    /**
     * Maps station id to that card's play button so updateUI can relabel every button; if two
     * stations share an id, the later card's button replaces the earlier one and only it gets
     * relabelled.
     */
    private val stationButtons = mutableMapOf<String, Button>()
    /**
     * A mutable copy of the repository list, so the category filter in onCreate can replace it
     * without touching the shared source.
     */
    private var stations: MutableList<RadioStation> =
        RadioRepository.stations.toMutableList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val filterCategory = intent.getStringExtra("FILTER_CATEGORY")

        // The category match ignores case, so "jazz" keeps a station whose category is "Jazz"; a
        // category that matches nothing leaves the list empty and no cards are built.
        if (!filterCategory.isNullOrBlank()) {
            stations = stations
                .filter { it.category.equals(filterCategory, ignoreCase = true) }
                .toMutableList()
        }

        val frame = FrameLayout(this)
        frame.setBackgroundColor(Color.BLACK)

        // The faded logo is added to the frame before the content column, so it sits underneath it
        // at 12% opacity.
        val bgLogo = ImageView(this)
        bgLogo.setImageResource(R.drawable.mfah_radio_faded)
        bgLogo.scaleType = ImageView.ScaleType.CENTER_CROP
        bgLogo.alpha = 0.12f

        frame.addView(
            bgLogo,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(
            dp(28),
            dp(24),
            dp(28),
            dp(28)
        )
        // Transparent, so the background logo in the frame shows through behind the text and
        // cards.
        root.setBackgroundColor(Color.TRANSPARENT)

        val title = TextView(this)
        title.text = "MFAH RADIO NETWORK"
        title.setTextColor(Color.WHITE)
        title.textSize = 28f
        title.typeface = Typeface.DEFAULT_BOLD
        title.gravity = Gravity.CENTER
        title.letterSpacing = 0.05f

        root.addView(title)

        statusText = TextView(this)
        statusText.text = "SELECT A STATION"
        statusText.setTextColor(Color.parseColor("#FF1A1A"))
        statusText.textSize = 12f
        statusText.typeface = Typeface.DEFAULT_BOLD
        statusText.gravity = Gravity.CENTER
        statusText.setPadding(0, dp(8), 0, dp(24))

        root.addView(statusText)

        nowPlayingText = TextView(this)
        nowPlayingText.text = "NOT PLAYING"
        nowPlayingText.setTextColor(Color.WHITE)
        nowPlayingText.textSize = 18f
        nowPlayingText.typeface = Typeface.DEFAULT_BOLD
        nowPlayingText.gravity = Gravity.CENTER
        nowPlayingText.setPadding(
            dp(20),
            dp(16),
            dp(20),
            dp(16)
        )
        nowPlayingText.background = createButtonBg()
        // The now-playing card opens the full now-playing screen for the radio session.
        nowPlayingText.setOnClickListener {
            startActivity(Intent(this, NowPlayingActivity::class.java))
        }

        val nowParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        nowParams.setMargins(
            0,
            0,
            0,
            dp(32)
        )

        root.addView(nowPlayingText, nowParams)

        val scrollView = ScrollView(this)
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL

        // Runs after filtering, so only the kept stations get cards and button map entries.
        for (station in stations) {
            addStationCard(container, station)
        }

        scrollView.addView(container)
        root.addView(
            scrollView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )

        val aiBtn = Button(this)
        aiBtn.text = "ASK MFAH AI FOR RECOMMENDATIONS"
        aiBtn.setTextColor(Color.WHITE)
        aiBtn.background = createButtonBg()

        // Opens the AI screen with a "CONTEXT" extra naming the radio-recommendation request.
        aiBtn.setOnClickListener {
            val intent = Intent(this, AIActivity::class.java)
            intent.putExtra("CONTEXT", "RADIO_RECOMMENDATION")
            startActivity(intent)
        }

        val aiParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(50)
        )

        aiParams.setMargins(
            0,
            dp(16),
            0,
            0
        )

        root.addView(aiBtn, aiParams)

        frame.addView(root)

        setContentView(frame)
    }

    /**
     * Builds one card with name, subtitle and a play button, and registers that button under the
     * station id. The button state is never set here; it starts as "PLAY" until updateUI runs.
     */
    private fun addStationCard(
        parent: LinearLayout,
        station: RadioStation
    ) {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(
            dp(20),
            dp(20),
            dp(20),
            dp(20)
        )
        card.background = createCardBg()

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        params.setMargins(
            0,
            0,
            0,
            dp(18)
        )

        card.layoutParams = params

        val name = TextView(this)
        name.text = station.name
        name.setTextColor(Color.WHITE)
        name.textSize = 20f
        name.typeface = Typeface.DEFAULT_BOLD

        card.addView(name)

        val desc = TextView(this)
        desc.text = station.subtitle
        desc.setTextColor(Color.LTGRAY)
        desc.textSize = 14f
        desc.setPadding(
            0,
            dp(6),
            0,
            dp(14)
        )

        card.addView(desc)

        val playBtn = Button(this)
        playBtn.text = "PLAY"
        playBtn.setTextColor(Color.WHITE)
        playBtn.background = createButtonBg()

        // The click goes through toggleStation, which does nothing until a controller is
        // connected.
        playBtn.setOnClickListener {
            toggleStation(station)
        }

        stationButtons[station.id] = playBtn

        card.addView(playBtn)

        parent.addView(card)
    }

    override fun onStart() {
        super.onStart()

        // A fresh engine is made on every start because onStop releases the previous one and
        // clears the reference.
        val engine = MfahPlaybackEngine(this)
        engine.addListener(
            object : MfahPlaybackEngine.Listener {
                override fun onPlayerReady(player: Player) {
                    // Only a MediaController is kept. Any other Player type leaves controller
                    // null, which turns toggleStation and updateUI into no-ops.
                    controller = player as? MediaController

                    // Both callbacks redraw the screen, so play/pause and track changes triggered
                    // outside this screen are still reflected.
                    controller?.addListener(
                        object : Player.Listener {
                            override fun onIsPlayingChanged(
                                isPlaying: Boolean
                            ) {
                                updateUI()
                            }

                            override fun onMediaItemTransition(
                                mediaItem: MediaItem?,
                                reason: Int
                            ) {
                                updateUI()
                            }
                        }
                    )

                    // Draws the initial state right away, because a controller may connect while a
                    // station is already playing.
                    updateUI()
                }

                override fun onPlaybackStateChanged(state: Int) {
                    updateUI()
                }
            }
        )
        playbackEngine = engine
    }

    /**
     * Tapping the station that is already loaded toggles play and pause. Tapping any other station
     * replaces the whole playlist with that station's stream and starts it. Nothing happens before
     * a controller is connected.
     */
    private fun toggleStation(station: RadioStation) {
        val player = controller ?: return
        val current = player.currentMediaItem

        // The media id is the station id (set below), which is how a loaded item is traced back to
        // its station.
        if (current?.mediaId == station.id) {
            if (player.isPlaying) {
                player.pause()
            } else {
                player.play()
            }

            updateUI()
            return
        }

        // Points the artwork at the app's own drawable through an android.resource URI built from
        // the package name and resource id.
        val brandingUri = Uri.parse(
            "android.resource://$packageName/${R.drawable.mfah_logo}"
        )

        val mediaItem = MediaItem.Builder()
            .setMediaId(station.id)
            .setUri(station.streamUrl)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(station.name)
                    .setSubtitle(station.subtitle)
                    .setArtist("MFAH Radio Network")
                    .setArtworkUri(brandingUri)
                    .build()
            )
            .build()

        // updateUI is not called here; the new item's onMediaItemTransition and onIsPlayingChanged
        // callbacks refresh the screen instead.
        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()
    }

    /**
     * Derives every label from the controller alone, so it is safe to call after any event. If
     * station "jazz" is loaded and playing, the texts read "NOW PLAYING: <name>" and "LIVE ON
     * AIR", the jazz button shows "STOP" on dark grey, and every other button shows "PLAY".
     */
    private fun updateUI() {
        val player = controller ?: return
        val currentItem = player.currentMediaItem
        val isPlaying = player.isPlaying

        if (currentItem != null) {
            val stationId = currentItem.mediaId
            // An item whose id is not in the (possibly filtered) list still shows, labelled with
            // the fallback name "MFAH Radio".
            val station = stations.firstOrNull {
                it.id == stationId
            }

            if (isPlaying) {
                nowPlayingText.text =
                    "NOW PLAYING: ${station?.name ?: "MFAH Radio"}"
                statusText.text = "LIVE ON AIR"
            } else {
                nowPlayingText.text =
                    "PAUSED: ${station?.name ?: "MFAH Radio"}"
                statusText.text = "STATION STANDBY"
            }

            // Every button is reset on each call, so a previously active station returns to "PLAY"
            // when another takes over.
            stationButtons.forEach { (id, button) ->
                if (id == stationId) {
                    if (isPlaying) {
                        button.text = "STOP"
                        button.setBackgroundColor(
                            Color.DKGRAY
                        )
                    } else {
                        button.text = "RESUME"
                        button.background = createButtonBg()
                    }
                } else {
                    button.text = "PLAY"
                    button.background = createButtonBg()
                }
            }
        } else {
            nowPlayingText.text = "NOT PLAYING"
            statusText.text = "SELECT A STATION"

            stationButtons.values.forEach {
                it.text = "PLAY"
                it.background = createButtonBg()
            }
        }
    }

    /**
     * Clearing controller makes later player callbacks or taps do nothing until onStart builds a
     * new engine.
     */
    override fun onStop() {
        playbackEngine?.release()
        playbackEngine = null
        controller = null
        super.onStop()
    }

    /**
     * Truncates toward zero: at density 2.75, dp(28) gives 77 and dp(18) gives 49 (from 49.5).
     */
    private fun dp(px: Int): Int =
        (px * resources.displayMetrics.density).toInt()

    private fun createCardBg(): Drawable? {
        return AppCompatResources.getDrawable(
            this,
            R.drawable.glass_card
        )
    }

    private fun createButtonBg(): Drawable? {
        return AppCompatResources.getDrawable(
            this,
            R.drawable.glass_button_red
        )
    }
}
