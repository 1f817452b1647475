/*
 * Builds the home screen. onCreate connects the layout's buttons to their screens, replaces the
 * first list row with a network spotlight card, adds up to five category rows of station cards,
 * and draws the mini player dock. onStart connects a Media3 controller to RadioPlaybackService;
 * once connected, it creates the host controls used by the dock's play button, and a coroutine
 * redraws the dock whenever the now-playing state changes. The dock draws itself from
 * MfahAutomotiveNowPlaying snapshots, not from the controller. onStop releases the controller,
 * host controls and catalog handoff, so they exist only between onStart and onStop.
 */
package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.session.MediaController
import com.bumptech.glide.Glide
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.raltefen.automotive.MfahAutomotiveCatalogHandoff
import com.raltefen.automotive.MfahAutomotiveHostControls
import com.raltefen.automotive.MfahAutomotiveNowPlaying
import com.raltefen.automotive.MfahAutomotivePlaybackAuthorityState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * Screen state comes in two groups. The bell and door entrance last for the whole activity. The
 * media fields are rebuilt in every onStart and cleared in every onStop.
 */
class MainActivity : AppCompatActivity() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Set only when the notifications button has a ViewGroup parent to hold the badge. It is
     * closed in onDestroy.
     */
    private var friendsBell: MFAHUnreadBell? = null
    private var userListener: ListenerRegistration? = null
    /**
     * Created on first use by the first of the messages, cinema or navigator entries to be tapped.
     * The three entries then share this one instance, and onStop cancels whatever it is doing.
     */
    private var doorEntrance: MfahDoorEntrance? = null

    /**
     * Created in onStart and passed into hostControls. It is released and nulled in onStop.
     */
    private var catalogHandoff: MfahAutomotiveCatalogHandoff? = null
    /**
     * Non-null only after the controller future has completed with a controller. Until then, the
     * dock's play button does nothing unless no source holds playback authority.
     */
    private var hostControls: MfahAutomotiveHostControls? = null
    private var controller: MediaController? = null
    /**
     * Kept so that onStop can hand it to MediaController.releaseFuture, which releases a connected
     * controller or cancels a connection still pending.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IncomingCallWatcher.install(applicationContext)
        DataSeeder.seedIfEmpty(FirebaseAuth.getInstance().currentUser?.uid)
        setContentView(R.layout.activity_main)
        val homeRoot =
            (findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
        // Pads the root view by the system bar insets so content clears the status and navigation
        // bars. It returns the insets unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(homeRoot) { v, windowInsets ->
            val bars =
                windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            windowInsets
        }

        // Build stamp + one tap to the Media Catalog.
        findViewById<android.widget.TextView>(R.id.recoveryBuildStamp).text =
            "Build " + packageManager.getPackageInfo(packageName, 0).versionName
        // Tapping this opens the media catalog. The line above shows the installed package's
        // versionName as the build stamp.
        findViewById<android.view.View>(R.id.openMediaCatalog).setOnClickListener {
            startActivity(android.content.Intent(this, CatalogActivity::class.java))
        }

        // The top row is the MFAH NETWORK SPOTLIGHT, not a local list.
        findViewById<android.widget.TextView?>(R.id.sectionHeaderMusic)?.text = "MFAH NETWORK SPOTLIGHT"
        findViewById<android.widget.TextView?>(R.id.sectionHeaderMedia)?.text = "MEDIA HUB"
        findViewById<android.widget.TextView?>(R.id.sectionHeaderSocial)?.text = "SOCIAL"
        findViewById<android.widget.TextView?>(R.id.sectionHeaderNetwork)?.text = "MFAH NETWORK"

        // Open the creator dashboard entrance.
        findViewById<android.view.View>(R.id.openCreatorStudio).setOnClickListener {
            startActivity(android.content.Intent(this, CreatorStudioActivity::class.java))
        }

        // Header actions.
        setupHeaderActions()

        // Media hub navigation row.
        setupMediaHub()

        // Bottom navigation bar.
        setupBottomNav()

        // MFAH network links.
        setupNetworkLinks()

        // User identity & member ID.
        setupUserIdentity()

        // MFAH NETWORK SPOTLIGHT row; clicking it opens the spotlight screen.
        findViewById<LinearLayout?>(R.id.recentlyPlayedList)?.let { rp ->
            rp.removeAllViews()
            // The spotlight replaces any children the layout defined in this list. It is built in
            // code as one horizontal row: a glyph, a text column, then a logo tile. It sits inside
            // a rounded, outlined dark background and opens the spotlight screen when tapped.
            val spotlight = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(10), dp(9), dp(10), dp(9))
                background = GradientDrawable().apply {
                    setColor(Color.rgb(10, 10, 12))
                    cornerRadius = dp(14).toFloat()
                    setStroke(dp(1), Color.rgb(80, 80, 84))
                }
                isClickable = true; isFocusable = true
                setOnClickListener { startActivity(android.content.Intent(this@MainActivity, MfahNetworkSpotlightActivity::class.java)) }
            }
            // The glyph cell has a fixed size of 35×55 dp. The text column after it gets width 0
            // and weight 1, so it takes all the width left over between the glyph and the 65 dp
            // logo.
            spotlight.addView(TextView(this).apply { text = "◉"; textSize = 25f; setTextColor(Color.RED); gravity = Gravity.CENTER }, LinearLayout.LayoutParams(dp(35), dp(55)))
            spotlight.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply {
                    text = "MFAH NETWORK SPOTLIGHT  ›"
                    textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(Color.WHITE)
                    maxLines = 1
                })
                addView(TextView(context).apply { text = "Radio · TV · Navigator · Cinema · More"; textSize = 10f; setTextColor(Color.LTGRAY); maxLines = 1 })
                addView(TextView(context).apply { text = "Explore everything in the MFAH network"; textSize = 10f; setTextColor(Color.LTGRAY); setPadding(0, dp(6), 0, 0); maxLines = 1 })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // MFAH logo tile.
            spotlight.addView(ImageView(this).apply {
                // The rounded GradientDrawable background combined with clipToOutline clips the
                // cropped image to 9 dp corners.
                setImageResource(R.drawable.mfah_spotlight_logo_tile)
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = GradientDrawable().apply { cornerRadius = dp(9).toFloat() }
                clipToOutline = true
            }, LinearLayout.LayoutParams(dp(65), dp(65)).apply { leftMargin = dp(8) })
            rp.addView(spotlight, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        // Render Categories dynamically.
        setupLegacyCategories()

        // Mini player.
        setupMiniPlayer()
        // Draws the dock right away from the current now-playing snapshot, before any controller
        // exists.
        updateMiniPlayerUI()

        // Start presence tracking.
        PresenceManager.startTracking()
    }

    override fun onStart() {
        super.onStart()
        // Resume presence tracking.
        PresenceManager.startTracking()

        // Automotive catalog handoff helper.
        val handoff = MfahAutomotiveCatalogHandoff(this)
        // The dock's pause and play reach a catalogue track started on another screen.
        handoff.connect()
        // The local handoff is captured by the controller listener below. That keeps the handoff
        // from this onStart paired with this start's controller, even if the field changes later.
        catalogHandoff = handoff

        // Connect to RadioPlaybackService controller for mini player
        val token = androidx.media3.session.SessionToken(this, android.content.ComponentName(this, RadioPlaybackService::class.java))
        // Media3 binds to RadioPlaybackService through a session token built from its
        // ComponentName. buildAsync returns at once, and the connection completes later.
        controllerFuture = androidx.media3.session.MediaController.Builder(this, token).buildAsync()
        // With directExecutor, this listener runs on whatever thread completes the future, or
        // immediately if it is already done.
        controllerFuture?.addListener({
            var ctrl: MediaController? = null
            try {
                // get() does not block here because the future has already completed. If the
                // connection failed or was cancelled, get throws, ctrl stays null, and
                // hostControls is not rebuilt.
                ctrl = controllerFuture?.get()
            } catch (e: Exception) { }
            controller = ctrl
            // Wire automotive host controls once controller is available.
            if (ctrl != null) {
                hostControls = MfahAutomotiveHostControls(ctrl, handoff)
            }
            // Redraws the dock after the connection attempt, whether or not a controller was
            // obtained.
            updateMiniPlayerUI()
        }, MoreExecutors.directExecutor())

        // Sync mini player with the automotive now-playing state.
        lifecycleScope.launch {
            // Each emission of the shared now-playing state redraws the dock. The redraw reads
            // snapshot() rather than the emitted value, so it always shows the latest state.
            MfahAutomotiveNowPlaying.state.collectLatest {
                updateMiniPlayerUI()
            }
        }
    }

    override fun onStop() {
        // Cancels any pending door entrance before the activity stops, so it cannot launch a
        // screen while hidden.
        doorEntrance?.cancel()
        super.onStop()
        // Pause presence tracking.
        PresenceManager.stopTracking()
        controllerFuture?.let { MediaController.releaseFuture(it) }
        // Nulling these makes dock play/pause taps between onStop and the next onStart's
        // connection do nothing, instead of reaching a released controller.
        controller = null
        hostControls = null
        catalogHandoff?.release()
        catalogHandoff = null
    }

    private fun setupMiniPlayer() {
        val miniPlayer: View? = findViewById(R.id.miniPlayer)
        val btnMiniPlay: ImageView? = findViewById(R.id.btnMiniPlay)
        
        // Tapping the dock opens the catalog player only when the catalog holds authority. For
        // every other authority, including NONE, it opens RadioActivity.
        miniPlayer?.setOnClickListener {
            // Authority-aware dock routing: catalog -> full-screen player, otherwise RadioActivity.
            val state = MfahAutomotiveNowPlaying.snapshot()
            if (state.authority == MfahAutomotivePlaybackAuthorityState.CATALOG) {
                startActivity(Intent(this, CatalogPlaybackActivity::class.java))
            } else {
                startActivity(Intent(this, RadioActivity::class.java))
            }
        }
        
        // With no authority, the play button acts as a launcher for the radio screen. Otherwise it
        // needs hostControls; if the controller has not connected yet, the tap is dropped. The
        // toggle direction comes from the snapshot's isPlaying, not from the controller.
        btnMiniPlay?.setOnClickListener {
            val state = MfahAutomotiveNowPlaying.snapshot()
            val hc = hostControls
            if (state.authority == MfahAutomotivePlaybackAuthorityState.NONE) {
                startActivity(Intent(this, RadioActivity::class.java))
                return@setOnClickListener
            }
            if (hc == null) return@setOnClickListener
            if (state.isPlaying) hc.pause() else hc.play()
        }
    }

    /**
     * Called from onCreate, from the controller listener and from the state collector. It fills
     * the dock from one snapshot and does nothing if the layout has no miniPlayer. The dock is
     * visible in both branches.
     */
    fun updateMiniPlayerUI() {
        val miniPlayer: View? = findViewById(R.id.miniPlayer)
        val miniTitle: TextView? = findViewById(R.id.miniTitle)
        val miniArtist: TextView? = findViewById(R.id.miniArtist)
        val miniArtwork = findViewById<ImageView>(R.id.miniArtwork)
        val btnMiniPlay: ImageView? = findViewById(R.id.btnMiniPlay)
        val state = MfahAutomotiveNowPlaying.snapshot()

        if (miniPlayer == null) return

        // NONE shows fixed radio launcher text and the app logo. Every other authority shows the
        // source's title, subtitle, play/pause icon and artwork.
        when (state.authority) {
            MfahAutomotivePlaybackAuthorityState.NONE -> {
                // Dock stays visible as a launcher.
                miniPlayer.visibility = View.VISIBLE
                miniTitle?.text = "MFAH Radio"
                miniArtist?.text = "Tap to choose a station"
                miniArtwork?.setImageResource(R.drawable.mfah_logo)
                btnMiniPlay?.setImageResource(android.R.drawable.ic_media_play)
            }
            else -> {
                miniPlayer.visibility = View.VISIBLE
                // Empty strings count as missing. For example, a title of "" fails takeIf and
                // falls back to "MFAH Music"; a null subtitle shows "Live Stream".
                miniTitle?.text = state.title?.takeIf { it.isNotEmpty() } ?: "MFAH Music"
                miniArtist?.text = state.subtitle?.takeIf { it.isNotEmpty() } ?: "Live Stream"
                btnMiniPlay?.setImageResource(
                    if (state.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
                )
                val artUri = state.artworkUri
                if (artUri != null) {
                    // Remote artwork loads through Glide with the logo as its placeholder. With no
                    // artwork URI, the logo is set directly.
                    Glide.with(this).load(artUri).placeholder(R.drawable.mfah_logo).into(miniArtwork)
                } else {
                    miniArtwork?.setImageResource(R.drawable.mfah_logo)
                }
            }
        }
    }

    /**
     * Adds one header and one card row for each of the first five categories from RadioRepository.
     * They are appended to the parent of recentlyPlayedList; if that parent is missing or is not a
     * LinearLayout, nothing is added.
     */
    private fun setupLegacyCategories() {
        val recentlyPlayedList: LinearLayout? = findViewById(R.id.recentlyPlayedList)
        val parent = recentlyPlayedList?.parent as? LinearLayout ?: return
        
        val categories = RadioRepository.getCategories()
        // take(5) keeps the repository's order. With three categories, all three render; with
        // eight, only the first five do.
        for (category in categories.take(5)) { // Limit to the first 5 categories
            val titleView = TextView(this).apply {
                text = category.uppercase()
                textSize = 12f
                // The color is white with reduced alpha, which gives the headers a dimmed look.
                setTextColor(Color.parseColor("#66FFFFFF"))
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.1f
                setPadding(0, dp(32), 0, dp(14))
            }
            parent.addView(titleView)
            
            val hScroll = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            
            // Each pass filters the full station list by exact category match, so a station whose
            // category differs in case lands in no row.
            val stations = RadioRepository.getStations().filter { it.category == category }
            if (stations.isEmpty()) {
                // Render a labeled placeholder so categories without stations still show a row.
                addCategoryPlaceholder(hScroll, category)
            } else {
                for (station in stations) {
                    addStationCard(hScroll, station)
                }
            }
            parent.addView(hScroll)
        }
    }

    /**
     * Reuses the recently-played card layout, with the category name as its title. This keeps an
     * empty category's row the same height as rows with stations.
     */
    private fun addCategoryPlaceholder(parent: LinearLayout, category: String) {
        val view = LayoutInflater.from(this).inflate(R.layout.item_recently_played, parent, false)
        view.findViewById<TextView>(R.id.songTitle)?.text = category
        view.findViewById<TextView>(R.id.songArtist)?.text = "MFAH Curated Content"
        parent.addView(view)
    }

    /**
     * Inflating with attachToRoot false, then calling addView, applies the row's layout params
     * without attaching the view twice.
     */
    private fun addStationCard(parent: LinearLayout, station: RadioStation) {
        val view = LayoutInflater.from(this).inflate(R.layout.item_recently_played, parent, false)
        view.findViewById<TextView>(R.id.songTitle)?.text = station.name
        view.findViewById<TextView>(R.id.songArtist)?.text = station.subtitle
        
        val artwork = view.findViewById<ImageView>(R.id.songArtwork)
        if (artwork != null) {
            // Glide shows the logo while getBestImage() loads and also when the load fails.
            Glide.with(this)
                .load(station.getBestImage())
                .placeholder(R.drawable.mfah_logo)
                .error(R.drawable.mfah_logo)
                .into(artwork)
        }
        
        parent.addView(view)
    }

    /**
     * Converts dp to pixels by the screen density, truncating. At density 2.75, dp(14) is 38.5,
     * which becomes 38 px; dp(0) is 0.
     */
    private fun dp(v: Int): Int {
        return (v * resources.displayMetrics.density).toInt()
    }

    private fun setupHeaderActions() {
        // Section header label.
        val headerLive: View? = findViewById(R.id.headerLive)
        // The headerLive include holds its own sectionTitle view, so the lookup is done inside it
        // rather than on the whole screen.
        headerLive?.findViewById<TextView>(R.id.sectionTitle)?.text = "LIVE SECTION"

        // Settings button.
        findViewById<ImageView?>(R.id.btnSettings)?.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Notifications (bell) with an unread badge placed over its top-right corner.
        val bell: ImageView? = findViewById(R.id.btnNotifications)
        // The badge is added as a sibling of the bell in the bell's parent, not inside the bell.
        // It starts GONE, and its elevation keeps it drawn above the bell.
        bell?.let { bellView ->
            val parentView = bellView.parent as? ViewGroup
            if (parentView != null) {
                val badge = TextView(this).apply {
                    textSize = 10f
                    setTextColor(Color.WHITE)
                    setBackgroundColor(Color.RED)
                    setPadding(6, 2, 6, 2)
                    visibility = View.GONE
                    elevation = 16f
                }
                parentView.addView(badge, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                // The badge is placed after layout, once widths are known. It centres on the
                // bell's right edge and rises by a third of its height. For example, with bell
                // x=100, bell width=48 and badge width=20, badge.x = 100+48−10 = 138. With bell
                // y=8 and badge height 15, badge.y = 8−5 = 3.
                bellView.post {
                    badge.x = bellView.x + bellView.width - badge.width / 2f
                    badge.y = bellView.y - badge.height / 3f
                }
                // observe() starts the bell's unread tracking right away. The instance is kept so
                // onDestroy can close it.
                friendsBell = MFAHUnreadBell(badge, bellView).also { it.observe() }
            }
        }
        // This lookup repeats the earlier one. It adds the tap action even when the bell has no
        // ViewGroup parent and so no badge.
        findViewById<ImageView?>(R.id.btnNotifications)?.setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        // Profile card → ProfileActivity.
        findViewById<CardView?>(R.id.profileCard)?.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        // Hero radio card → RadioActivity.
        findViewById<CardView?>(R.id.heroRadioCard)?.setOnClickListener {
            startActivity(Intent(this, RadioActivity::class.java))
        }
    }

    private fun setupMediaHub() {
        // Trending + Rooms.
        findViewById<View?>(R.id.navTrending)?.setOnClickListener {
            startActivity(Intent(this, TrendingActivity::class.java))
        }
        findViewById<View?>(R.id.navRooms)?.setOnClickListener {
            startActivity(Intent(this, RoomsActivity::class.java))
        }

        // Main media hub grid items.
        findViewById<View?>(R.id.navMessages)?.setOnClickListener {
            // Reuses the shared door entrance, creating it on first tap. Each entry passes its own
            // Kind and target activity.
            val door = doorEntrance ?: MfahDoorEntrance(this).also { doorEntrance = it }
            door.open(MfahDoorEntrance.Kind.MOBILE, MfahPhoneCenterActivity::class.java)
        }
        findViewById<View?>(R.id.navGroupHub)?.setOnClickListener {
            startActivity(Intent(this, GroupHubActivity::class.java))
        }
        findViewById<View?>(R.id.navPodcasts)?.setOnClickListener {
            startActivity(Intent(this, PodcastActivity::class.java))
        }
        findViewById<View?>(R.id.navReels)?.setOnClickListener {
            startActivity(Intent(this, ReelsActivity::class.java))
        }
        findViewById<View?>(R.id.navVideos)?.setOnClickListener {
            // Cinema entrance.
            val door = doorEntrance ?: MfahDoorEntrance(this).also { doorEntrance = it }
            door.open(MfahDoorEntrance.Kind.CINEMA, CinemaActivity::class.java)
        }
        findViewById<View?>(R.id.navPlaylists)?.setOnClickListener {
            startActivity(Intent(this, PlaylistActivity::class.java))
        }
        findViewById<View?>(R.id.navGenres)?.setOnClickListener {
            // Trending screen in genre mode.
            startActivity(Intent(this, TrendingActivity::class.java).apply {
                // TrendingActivity gets MODE=GENRES to open in genre mode. Trending taps pass no
                // extra.
                putExtra("MODE", "GENRES")
            })
        }
        findViewById<View?>(R.id.navNavigator)?.setOnClickListener {
            // Navigator entrance.
            val door = doorEntrance ?: MfahDoorEntrance(this).also { doorEntrance = it }
            door.open(MfahDoorEntrance.Kind.NAVIGATOR, NavigatorActivity::class.java)
        }
        findViewById<View?>(R.id.navBoxOfficeTickets)?.setOnClickListener {
            // Box office / ticketing.
            startActivity(android.content.Intent(this, MFAHEntertainmentActivity::class.java))
        }
    }

    private fun setupBottomNav() {
        findViewById<View?>(R.id.tabHome)?.setOnClickListener {
            // Already on home — no-op.
        }
        findViewById<View?>(R.id.tabSearch)?.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        findViewById<View?>(R.id.tabCommunity)?.setOnClickListener {
            startActivity(Intent(this, CommunityActivity::class.java))
        }
        findViewById<View?>(R.id.tabLibrary)?.setOnClickListener {
            startActivity(Intent(this, LibraryActivity::class.java))
        }
        findViewById<View?>(R.id.tabMedia)?.setOnClickListener {
            // Media Catalog.
            startActivity(Intent(this, CatalogActivity::class.java))
        }
        // Wire the AI button in the bottom navigation.
        findViewById<View?>(R.id.btnAI)?.setOnClickListener {
            startActivity(Intent(this, AIActivity::class.java))
        }
    }

    /**
     * Each call pairs a row id with a label and URL. Rows missing from the layout are skipped
     * silently.
     */
    private fun setupNetworkLinks() {
        setupLink(R.id.linkRadioNetwork,  "MFAH Radio Network", "https://network-one.example/")
        setupLink(R.id.linkNews,          "MFAH News",           "https://network-two.example/")
        setupLink(R.id.linkTravel,        "MFAH Travel",         "https://network-three.example/")
        setupLink(R.id.linkMagazine,      "MFAH Magazine",       "https://network-four.example/")
        setupLink(R.id.linkComics,        "MFAH Comics",         "https://network-five.example/")
        setupLink(R.id.linkSignalIntel,   "Trading Desk",        "https://partner-one.example/")
        setupLink(R.id.linkSignalBank,    "Savings House",       "https://partner-two.example/")
        setupLink(R.id.linkDrivePalmer,   "Auto Showroom",       "https://partner-three.example/")
    }

    /**
     * The title is set on the row's linkTitle child. The row's click opens WebViewActivity with
     * "url" and "title" extras holding the values passed in.
     */
    private fun setupLink(viewId: Int, title: String, url: String) {
        findViewById<View?>(viewId)?.let { row ->
            row.findViewById<TextView?>(R.id.linkTitle)?.text = title
            row.setOnClickListener {
                // Open the link in the in-app WebViewActivity.
                val intent = Intent(this, WebViewActivity::class.java).apply {
                    putExtra("url", url)
                    putExtra("title", title)
                }
                startActivity(intent)
            }
        }
    }

    private fun setupUserIdentity() {
        // When no user is signed in, this returns before touching the header, so its layout
        // defaults stay.
        val user = auth.currentUser ?: return
        val headerUserName: TextView? = findViewById(R.id.headerUserName)
        val headerMemberId: TextView? = findViewById(R.id.headerMemberId)
        val headerAvatar: ImageView? = findViewById(R.id.headerAvatar)

        // Identity sync runs in the activity's coroutine scope, separately from the listener
        // below. Neither waits for the other.
        lifecycleScope.launch { MFAHIdentitySync.syncIdentity() }

        // The listener fires on every change to the user's document. Its error argument is
        // ignored: when doc is null, the header falls back to "MFAH Member", no member ID and the
        // logo.
        userListener = db.collection("users").document(user.uid)
            .addSnapshotListener { doc, _ ->
                val mfahUser = doc?.toObject(MFAHUser::class.java)
                val displayName = mfahUser?.displayName?.takeIf { it.isNotEmpty() } ?: "MFAH Member"
                val memberId = mfahUser?.mfahUserId ?: ""
                val photoUri = mfahUser?.photoUrl
                
                headerUserName?.text = displayName
                // An empty member ID clears the label instead of showing the bare "MFAH-ID:"
                // prefix.
                headerMemberId?.text = if (memberId.isNotEmpty()) "MFAH-ID: $memberId" else ""

                // A blank or missing photo URL shows the logo. Otherwise Glide loads the photo
                // cropped to a circle, using the logo while loading and on failure.
                if (!photoUri.isNullOrBlank() && headerAvatar != null) {
                    Glide.with(this)
                        .load(photoUri)
                        .placeholder(R.drawable.mfah_logo)
                        .error(R.drawable.mfah_logo)
                        .circleCrop()
                        .into(headerAvatar)
                } else {
                    headerAvatar?.setImageResource(R.drawable.mfah_logo)
                }
            }
    }

    /**
     * Lists up to 15 play-history entries, newest playedAt first, and redraws the whole list on
     * each snapshot. An error snapshot returns early and leaves the previous cards as they are.
     */
    private fun setupRecentlyPlayed() {
        val recentlyPlayedList: LinearLayout? = findViewById(R.id.recentlyPlayedList)
        if (recentlyPlayedList == null) return
        recentlyPlayedList.removeAllViews()
        
        db.collection("radio_play_history")
            .orderBy("playedAt", Query.Direction.DESCENDING)
            .limit(15L)
            .addSnapshotListener { snapshots, error ->
                if (error != null) return@addSnapshotListener
                
                // Clearing first makes each snapshot replace the list rather than add to it, so no
                // cards are duplicated.
                recentlyPlayedList.removeAllViews()
                // With no documents, one fixed "MFAH Radio" card is shown instead of an empty row.
                if (snapshots == null || snapshots.isEmpty) {
                    // Show a default if the history is empty
                    val cardView = LayoutInflater.from(this)
                        .inflate(R.layout.item_recently_played, recentlyPlayedList, false)
                    cardView.findViewById<TextView?>(R.id.songTitle)?.text = "MFAH Radio"
                    cardView.findViewById<TextView?>(R.id.songArtist)?.text = "Live station history"
                    recentlyPlayedList.addView(cardView)
                    return@addSnapshotListener
                }

                for (doc in snapshots.documents) {
                    // A missing title falls back to the songTitle field, then to "Unknown".
                    val title = doc.getString("title") ?: doc.getString("songTitle") ?: "Unknown"
                    val artist = doc.getString("artist") ?: "MFAH Artist"
                    val station = doc.getString("stationName") ?: "MFAH Network"
                    
                    // Pull the first non-empty artwork from multiple possible field names
                    val artUrl = doc.getString("artworkUrl")?.takeIf { it.isNotEmpty() }
                        ?: doc.getString("coverUrl")?.takeIf { it.isNotEmpty() }
                        ?: doc.getString("albumCover")?.takeIf { it.isNotEmpty() }
                        ?: doc.getString("imageUrl")?.takeIf { it.isNotEmpty() }
                        ?: doc.getString("thumbnailUrl")?.takeIf { it.isNotEmpty() }
                        ?: doc.getString("posterUrl")?.takeIf { it.isNotEmpty() }
                        ?: doc.getString("stationLogo")?.takeIf { it.isNotEmpty() }
                        ?: R.drawable.mfah_logo

                    val cardView = LayoutInflater.from(this)
                        .inflate(R.layout.item_recently_played, recentlyPlayedList, false)
                    
                    val artwork = cardView.findViewById<ImageView?>(R.id.songArtwork)
                    cardView.findViewById<TextView?>(R.id.songTitle)?.text = title
                    cardView.findViewById<TextView?>(R.id.songArtist)?.text = artist
                    cardView.findViewById<TextView?>(R.id.stationName)?.text = station
                    
                    if (artwork != null) {
                        Glide.with(this)
                            .load(artUrl)
                            .placeholder(R.drawable.mfah_logo)
                            .error(R.drawable.mfah_logo)
                            .into(artwork)
                    }

                    // Open the station when clicked
                    cardView.setOnClickListener {
                        // Open RadioActivity with this station's id
                        val intent = Intent(this, RadioActivity::class.java).apply {
                            // The station id is read when the card is tapped, from the snapshot
                            // document captured here. A document without stationId sends a null
                            // extra.
                            putExtra("STATION_ID", doc.getString("stationId"))
                        }
                        startActivity(intent)
                    }
                    
                    recentlyPlayedList.addView(cardView)
                }
            }
    }

    override fun onDestroy() {
        // Closes the unread bell started in setupHeaderActions before the activity is torn down.
        friendsBell?.close()
        userListener?.remove()
        userListener = null
        super.onDestroy()
    }
}
