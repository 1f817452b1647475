/*
 * Checks where the home screen's controls lead for a member signed up before each test. It covers
 * the header data and unread badge, and the media hub row, where three entries open only after an
 * overlay. It also covers the bottom navigation, network links and spotlight, the section
 * headings, the radio category rows and the mini player dock. Most checks tap a view, run pending
 * main-thread work and read the next activity the home screen started. The last test runs the
 * catalogue playback service and the radio service together and plays a catalogue track, then a
 * station. It checks that the dock follows and pauses whichever is playing, counting session
 * controllers to tell when each screen has connected or let go.
 */
package com.raltefen.home

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.*
import com.raltefen.automotive.MfahAutomotiveNowPlaying
import com.raltefen.automotive.MfahAutomotivePlaybackAuthorityState
import com.raltefen.automotive.MfahAutomotivePlaybackAuthorityState.RADIO_OR_PODCAST
import com.raltefen.catalog.settleCatalog
import com.raltefen.catalog.startApp
import com.raltefen.radio.bindRadioService
import com.raltefen.radio.player
import com.raltefen.radio.stopRadioService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The home screen, launched for a signed-in member: each of its entries opens its screen. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Read through a getter, so the instance is looked up at each use, after start has run.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var uid: String
    private lateinit var home: MainActivity
    private lateinit var homeScreen: ActivityController<MainActivity>

    @Before fun start() {
        TestApp.start()
        // idle runs the sign-up's pending work so its result is ready; the new uid keys the
        // documents seeded by the tests.
        uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mfah.test", "secret12").also { TestApp.idle() }.result.user!!.uid
    }

    /**
     * The controller is kept so the last test can pause, stop and restart the home screen.
     */
    private fun launch() { homeScreen = Robolectric.buildActivity(MainActivity::class.java).setup(); home = homeScreen.get(); TestApp.idle() }

    /**
     * Each read takes the started intent off the shadow's queue, so it gives null when nothing new
     * was started.
     */
    private fun opened(): Intent? = shadowOf(home).nextStartedActivity

    /** Taps the view and returns the intent it started. */
    private fun tap(view: View): Intent { view.performClick(); TestApp.idle(); return opened()!! }
    /**
     * opens returns the class name of the screen a tap starts; the underlying tap throws if
     * nothing was started.
     */
    private fun tap(id: Int) = tap(home.findViewById<View>(id))
    private fun opens(id: Int) = tap(id).component!!.className

    private fun texts(v: View) = TestApp.texts(v)

    @Test
    fun headerShowsTheMemberUnreadCountAndBuildAndOpensItsActions() {
        // A profile, one unread notification and one pending friend request are written before
        // launch; the badge shows their count, 2.
        db.collection("users").document(uid).set(mapOf("uid" to uid, "displayName" to "Ann Lee", "mfahUserId" to "MFAH-2026-123456"))
        db.collection("notifications").add(mapOf("recipientId" to uid, "read" to false))
        db.collection("friendRequests").add(mapOf("toUserId" to uid, "status" to "pending"))
        TestApp.idle()
        launch()
        assertEquals("Ann Lee", home.findViewById<TextView>(R.id.headerUserName).text.toString())
        assertEquals("MFAH-ID: MFAH-2026-123456", home.findViewById<TextView>(R.id.headerMemberId).text.toString())
        val row = home.findViewById<View>(R.id.btnNotifications).parent as ViewGroup
        // The badge is the only TextView beside the notifications button in its row.
        val badge = (0 until row.childCount).map(row::getChildAt).filterIsInstance<TextView>().single()
        assertEquals("2" to View.VISIBLE, badge.text.toString() to badge.visibility)
        assertEquals("Build 1.0", home.findViewById<TextView>(R.id.recoveryBuildStamp).text.toString())

        assertEquals(SettingsActivity::class.java.name, opens(R.id.btnSettings))
        assertEquals(ProfileActivity::class.java.name, opens(R.id.profileCard))
        assertEquals(RadioActivity::class.java.name, opens(R.id.heroRadioCard))
        assertEquals(NotificationsActivity::class.java.name, opens(R.id.btnNotifications))
    }

    @Test
    fun mediaHubRowOpensEachScreenTheDoorsAfterTheirOverlay() {
        // Robolectric's device has animations off (the doors then open at once); turn them on.
        android.provider.Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        launch()
        val content = home.findViewById<ViewGroup>(android.R.id.content)
        val row = listOf(
            R.id.navTrending to TrendingActivity::class.java, R.id.navRooms to RoomsActivity::class.java,
            R.id.navMessages to MfahPhoneCenterActivity::class.java, R.id.navGroupHub to GroupHubActivity::class.java,
            R.id.navPodcasts to PodcastActivity::class.java, R.id.navReels to ReelsActivity::class.java,
            R.id.navVideos to CinemaActivity::class.java, R.id.navPlaylists to PlaylistActivity::class.java,
            R.id.navGenres to TrendingActivity::class.java, R.id.navNavigator to NavigatorActivity::class.java,
            R.id.navBoxOfficeTickets to MFAHEntertainmentActivity::class.java)
        for ((id, screen) in row) {
            // Messages, Videos and Navigator are door entries: their tap starts nothing at once
            // and instead adds an overlay on top of the content view.
            val door = id in listOf(R.id.navMessages, R.id.navVideos, R.id.navNavigator)
            val intent = if (!door) tap(id) else {
                home.findViewById<View>(id).performClick()
                assertNull(opened())
                // The overlay is the last child of the content frame.
                val overlay = content.getChildAt(content.childCount - 1)
                assertTrue(overlay.contentDescription.toString().endsWith("opening; tap to enter"))
                // Messages is entered by a tap; the others once their entrance has run (idle runs its time).
                if (id == R.id.navMessages) overlay.performClick() else TestApp.idle()
                // The intent is read first; two seconds of clock then let the overlay go, after
                // which only the screen's own content remains.
                opened()!!.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); assertEquals(1, content.childCount) }
            }
            assertEquals(screen.name, intent.component!!.className)
            // Only the Genres entry passes a MODE extra; it opens the same screen as Trending.
            assertEquals(if (id == R.id.navGenres) "GENRES" else null, intent.getStringExtra("MODE"))
        }
    }

    @Test
    fun bottomNavNetworkLinksSpotlightAndCatalogButtonsOpenTheirScreens() {
        launch()
        assertEquals(SearchActivity::class.java.name, opens(R.id.tabSearch))
        assertEquals(CommunityActivity::class.java.name, opens(R.id.tabCommunity))
        assertEquals(LibraryActivity::class.java.name, opens(R.id.tabLibrary))
        assertEquals(CatalogActivity::class.java.name, opens(R.id.tabMedia))
        assertEquals(AIActivity::class.java.name, opens(R.id.btnAI))
        assertEquals(CatalogActivity::class.java.name, opens(R.id.openMediaCatalog))
        assertEquals(CreatorStudioActivity::class.java.name, opens(R.id.openCreatorStudio))

        val links = listOf(R.id.linkRadioNetwork, R.id.linkNews, R.id.linkTravel, R.id.linkMagazine,
            R.id.linkComics, R.id.linkSignalIntel, R.id.linkSignalBank, R.id.linkDrivePalmer).map { id ->
            val intent = tap(id)
            assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
            assertEquals(home.findViewById<View>(id).findViewById<TextView>(R.id.linkTitle).text.toString(), intent.getStringExtra("title"))
            intent.getStringExtra("url")
        }
        // The first url is checked, and all eight must differ.
        assertEquals(listOf("https://network-one.example/", 8), listOf(links.first(), links.toSet().size))

        // The spotlight is the first child of the recently played list.
        val spotlight = home.findViewById<LinearLayout>(R.id.recentlyPlayedList).getChildAt(0)
        assertTrue("MFAH NETWORK SPOTLIGHT  ›" in texts(spotlight))
        assertEquals(MfahNetworkSpotlightActivity::class.java.name, tap(spotlight).component!!.className)
    }

    @Test
    fun sectionsAreNamedRadioRowsListTheFirstFiveCategoriesAndTheDockShowsWhatPlays() {
        launch()
        val screen = texts(home.window.decorView)
        assertEquals(listOf("MFAH NETWORK SPOTLIGHT", "MEDIA HUB", "SOCIAL", "MFAH NETWORK"),
            listOf(R.id.sectionHeaderMusic, R.id.sectionHeaderMedia, R.id.sectionHeaderSocial, R.id.sectionHeaderNetwork).map { home.findViewById<TextView>(it).text.toString() })
        assertTrue(listOf("LOVE SONGS", "RELATIONAL SONGS", "REVOLUTIONARY", "EMOTIONAL SONGS", "HEALTH").all { it in screen })
        assertTrue(listOf("Eternal Love", "The Bond", "Voice of the People", "Soul Deep", "Living Well").all { it in screen })
        // That heading must not appear anywhere on the screen.
        assertFalse("FEATURED MFAH STATIONS" in screen)

        // With nothing playing, the dock shows the radio default and opens the radio screen.
        assertEquals("MFAH Radio", home.findViewById<TextView>(R.id.miniTitle).text.toString())
        assertEquals(RadioActivity::class.java.name, opens(R.id.miniPlayer))
        // Publishes a radio now-playing state; the dock must show its title and subtitle and still
        // open the radio screen.
        MfahAutomotiveNowPlaying.update(RADIO_OR_PODCAST, "radio:1", MediaMetadata.Builder().setTitle("MFAH Flagship Radio").setSubtitle("Live").build(),
            true, 3, 0, 0, 0, 1, false, false, false)
        TestApp.idle()
        assertEquals("MFAH Flagship Radio" to "Live", home.findViewById<TextView>(R.id.miniTitle).text.toString() to home.findViewById<TextView>(R.id.miniArtist).text.toString())
        assertEquals(RadioActivity::class.java.name, opens(R.id.miniPlayer))
        // Clears the radio state published above so it does not carry into later tests.
        MfahAutomotiveNowPlaying.clear(RADIO_OR_PODCAST)
    }

    @Test
    fun theDockPausesAndPlaysTheCatalogueTrackPlayingInItsService() {
        startApp() // as the catalogue tests start: its client paces its requests by the main clock
        // Only create is run, and finally destroys the service whatever fails.
        val catalog = Robolectric.buildService(MfahPlaybackService::class.java).create()
        try {
            // The album details read below exist only once the catalogue load is Complete.
            settleCatalog()
            val app = RuntimeEnvironment.getApplication()
            // The radio service takes every other bind, so the catalogue's is named by its intent.
            val radio = bindRadioService()
            val name = ComponentName(app, MfahPlaybackService::class.java)
            val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name)
            // Binds by this exact intent, so only a media session bind naming this component gets
            // the catalogue's binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, catalog.get().onBind(bind))
            // The audio tracks of album 10 form the queue.
            val tracks = CatalogProjection.albumTracks(CatalogStore.state.value.details.getValue(10)).filter { !CatalogProjection.isVideo(it) }
            val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
            CatalogPlaybackActivity.open(caller, tracks[0], tracks)
            val screen = Robolectric.buildActivity(CatalogPlaybackActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get().window.decorView
            val player = catalog.get().exoPlayer!!
            // The short tracks play out at once here; the last one, repeated, plays on while the member goes home.
            TestApp.settle { "Finished" in texts(screen) }
            // The REPEAT OFF button switches to repeat one, so after PLAY the last track keeps
            // playing.
            TestApp.click(screen, "REPEAT OFF"); TestApp.click(screen, "PLAY")
            // Waits for both the player and the now-playing snapshot, since the dock reads the
            // snapshot.
            TestApp.settle { player.repeatMode == Player.REPEAT_MODE_ONE && MfahAutomotiveNowPlaying.snapshot().isPlaying }

            launch()
            // The dock must show the title of the catalogue's current item.
            TestApp.settle { home.findViewById<TextView>(R.id.miniTitle).text.toString() == player.currentMediaItem!!.mediaMetadata.title.toString() }
            // The dock's play button pauses the service's player and the snapshot follows; the
            // next press resumes it.
            home.findViewById<View>(R.id.btnMiniPlay).performClick()
            TestApp.settle { !player.playWhenReady && !MfahAutomotiveNowPlaying.snapshot().isPlaying }
            home.findViewById<View>(R.id.btnMiniPlay).performClick()
            TestApp.settle { player.playWhenReady }

            // Paused again, then a station played from home's radio card: back home, the dock shows and pauses the station.
            home.findViewById<View>(R.id.btnMiniPlay).performClick()
            TestApp.settle { !player.playWhenReady }
            // The controllers on the radio and catalogue sessions tell when a screen has connected or let go.
            val controllers = { listOf(radio, catalog.get()).map { it.sessions.single().connectedControllers.size } }
            // Counted with home showing; home holds one controller on each session, as the drop
            // after it stops shows.
            val (radios, catalogs) = controllers()
            // The radio card's intent builds the radio screen, which is not set up until home has
            // stopped.
            val radioScreen = Robolectric.buildActivity(RadioActivity::class.java, tap(R.id.heroRadioCard))
            homeScreen.pause().stop()
            // Stopping home releases its controller on both sessions.
            TestApp.settle { controllers() == listOf(radios - 1, catalogs - 1) }
            radioScreen.setup()
            // The radio screen connects only to the radio session.
            TestApp.settle { controllers() == listOf(radios, catalogs - 1) }
            TestApp.click(radioScreen.get().window.decorView, "PLAY")
            TestApp.settle { radio.player.playWhenReady }
            radioScreen.pause().stop()
            // Stopping the radio screen drops its controller again.
            TestApp.settle { controllers() == listOf(radios - 1, catalogs - 1) }
            // Each state the dock is given from here on is the station's (the live stream's own events give it often).
            val given = mutableSetOf<MfahAutomotivePlaybackAuthorityState>()
            // Unconfined runs the collector at once on the emitting thread, so each state emitted
            // while home is back is recorded.
            val watch = CoroutineScope(Dispatchers.Unconfined).launch { MfahAutomotiveNowPlaying.state.collect { given += it.authority } }
            homeScreen.restart().resume()
            // On restart, home reconnects to both sessions.
            TestApp.settle { controllers() == listOf(radios, catalogs) }
            // Robolectric's AudioTrack takes a live stream's whole buffer at once, so a station is on air for one moment
            // and then stalls buffering here: the station is rejoined, and the dock tapped as it goes on air.
            val dock = home.findViewById<View>(R.id.btnMiniPlay)
            val onAir = object : Player.Listener {
                // Taps the dock the moment the station is playing, so the pause lands during its
                // brief time on air.
                override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) dock.performClick() }
            }
            radio.player.addListener(onAir)
            // stop and prepare rejoin the stream; the pause from the dock's tap is then awaited.
            radio.player.stop(); radio.player.prepare()
            TestApp.settle { !radio.player.playWhenReady }
            radio.player.removeListener(onAir)
            // The dock's title is the current snapshot's.
            assertEquals(MfahAutomotiveNowPlaying.snapshot().title, home.findViewById<TextView>(R.id.miniTitle).text.toString())
            watch.cancel()
            // Only the radio state was emitted after the watch began, so the paused catalogue
            // track never took over the now-playing state.
            assertEquals(setOf(RADIO_OR_PODCAST), given)
            // The catalogue track stayed paused throughout.
            assertFalse(player.playWhenReady)
        } finally {
            // Runs even when an assertion fails: it stops the radio service, destroys the
            // catalogue service and clears the radio now-playing state.
            stopRadioService()
            catalog.destroy()
            MfahAutomotiveNowPlaying.clear(RADIO_OR_PODCAST)
        }
    }
}
