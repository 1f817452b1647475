/*
 * Drives the catalogue media library service under Robolectric in two ways. One test calls its
 * session callback directly for browse children, paging, search, admission of queue items and
 * per-caller track selection. The other binds the service, opens the playback screen with an
 * album's audio tracks and checks that the screen's buttons change the service's player. Each test
 * starts the app with the main clock moved on, then creates the service and waits for the
 * catalogue store to report Complete before touching it. The service is destroyed after each test.
 * The second test also hands a media fabric plan to a playback bridge and waits for the same
 * player to switch to it.
 */
package com.raltefen.catalog

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Process
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.raltefen.CatalogPlaybackActivity
import com.raltefen.CatalogProjection
import com.raltefen.CatalogStore
import com.raltefen.MfahPlaybackBridge
import com.raltefen.MfahPlaybackService
import com.raltefen.mediafabric.MfahContentKind
import com.raltefen.mediafabric.MfahFabricResult
import com.raltefen.mediafabric.MfahMediaFabricEngine
import com.raltefen.mediafabric.MfahPlaybackRequest
import kotlinx.coroutines.runBlocking
import com.raltefen.applyTrackSelection
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogServiceTest {
    /**
     * Builds a controller identity with this package name for the given uid. The tests pass the
     * process's own uid as the app itself and that uid plus one as another caller, which
     * applyTrackSelection treats differently below.
     */
    private fun controller(uid: Int) = MediaSession.ControllerInfo.createTestOnlyControllerInfo("com.raltefen", 0, uid, 0, 0, false, Bundle())
    /**
     * Settles until the future reports done and only then calls get(), so the read never waits on
     * a result that still depends on queued main-thread work.
     */
    private fun <T> ListenableFuture<T>.done(): T { settle { isDone }; return get() }
    /**
     * One service controller per test instance; JUnit builds a new instance for each test, and
     * stopService destroys this one after it.
     */
    private val running = Robolectric.buildService(MfahPlaybackService::class.java)
    /**
     * startApp must run before create so the catalogue client's pacing clock is ahead of earlier
     * tests; settleCatalog then waits until the load is Complete and no longer running, so every
     * assertion sees the whole catalogue.
     */
    private fun startService(): MfahPlaybackService {
        startApp()
        val service = running.create().get()
        settleCatalog()
        return service
    }

    @After
    fun stopService() { running.destroy() }

    @Test
    fun servesTheBrowseTreeSearchAndOnlyEntitledPlayableItems() {
        val service = startService()
        val session = service.mediaSession!!
        val callback = service.CatalogSessionCallback()
        val own = controller(Process.myUid())
        // Returns the media ids of one page of a node's children; by default the first page of up
        // to 100.
        fun children(id: String, page: Int = 0, size: Int = 100) = callback.onGetChildren(session, own, id, page, size, null).done().value!!.map { it.mediaId }

        assertEquals(listOf("mfah:home", "mfah:music", "mfah:radio", "mfah:podcasts", "mfah:library"), children("mfah:root"))
        // Paging is checked by joining two one-item pages, 1 then 2, which must come back in order
        // as albums then songs.
        assertEquals(listOf("mfah:albums", "mfah:songs"), children("mfah:music", page = 1, size = 1) + children("mfah:music", page = 2, size = 1))
        assertTrue(children("mfah:albums").containsAll(listOf("album:10", "album:11", "album:12", "album:13")))
        assertEquals(listOf("track:10:101", "track:10:102"), children("album:10"))
        assertTrue("section:Featured%20albums" in children("mfah:home"))
        // Only containment of the track is checked, not the order or count of results.
        assertTrue(callback.onGetSearchResult(session, own, "ringmaster", 0, 20, null).done().value!!.any { it.mediaId == "track:12:121" })

        fun add(id: String, who: MediaSession.ControllerInfo = own) =
            callback.onAddMediaItems(session, who, mutableListOf(MediaItem.Builder().setMediaId(id).build())).done()
        // Only entitled items are admitted: 10:101 resolves to a playable URI and 11:111 to one
        // item, while 12:121 (found by the search above) and 10:103 come back empty. Being
        // browsable or searchable therefore does not make an item playable.
        assertTrue(add("track:10:101").single().localConfiguration!!.uri.toString().endsWith("/media/101.wav"))
        assertEquals(1, add("track:11:111").size)
        assertEquals(emptyList<MediaItem>(), add("track:12:121"))
        assertEquals(emptyList<MediaItem>(), add("track:10:103"))

        // applyTrackSelection rewrites the player's parameters per controller: another uid gets
        // the video track type disabled, and the app's own uid gets it enabled again, so the
        // second call undoes the first.
        service.applyTrackSelection(controller(Process.myUid() + 1))
        assertTrue(C.TRACK_TYPE_VIDEO in service.exoPlayer!!.trackSelectionParameters.disabledTrackTypes)
        service.applyTrackSelection(own)
        assertTrue(C.TRACK_TYPE_VIDEO !in service.exoPlayer!!.trackSelectionParameters.disabledTrackTypes)
    }

    @Test
    fun playerScreenPlaysTheQueueThroughTheServiceAndItsControlsDriveIt() {
        val service = startService()
        val app = RuntimeEnvironment.getApplication()
        val name = ComponentName(app, MfahPlaybackService::class.java)
        // Robolectric answers bindService for this component with the service's own binder, so the
        // playback screen's controller connects to this same service.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(name)))
        val album = CatalogStore.state.value.details.getValue(10)
        // Video entries are left out so the queue holds only audio; for album 10 that is tracks
        // 101 and 102, as asserted below.
        val tracks = CatalogProjection.albumTracks(album).filter { !CatalogProjection.isVideo(it) }
        val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // open starts the screen from caller; the intent it started is taken from the caller's
        // shadow to build the real screen.
        CatalogPlaybackActivity.open(caller, tracks[0], tracks)
        val screen = Robolectric.buildActivity(CatalogPlaybackActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val player = service.exoPlayer!!
        // The tracks reach the service's player only through the screen's controller, so this
        // waits for both to arrive.
        settle { player.mediaItemCount == 2 }
        assertEquals(listOf("101", "102"), (0 until 2).map { player.getMediaItemAt(it).mediaId })
        assertTrue(player.playWhenReady)

        val root = screen.window.decorView
        // Each click goes through the screen's controller and changes the player later, hence the
        // settle after each. The REPEAT OFF button moves the player to repeat one.
        click(root, "NEXT"); settle { player.currentMediaItemIndex == 1 }
        click(root, "SHUFFLE"); settle { player.shuffleModeEnabled }
        click(root, "REPEAT OFF"); settle { player.repeatMode == Player.REPEAT_MODE_ONE }
        // Robolectric's audio output plays a track out in moments, so the title shown is the player's current one.
        settle { "REPEAT 1" in texts(root) && "SHUFFLE ON" in texts(root) && player.currentMediaItem!!.mediaMetadata.title.toString() in texts(root) }

        // A plan from the media fabric goes to the same player through the bridge.
        val request = MfahPlaybackRequest(mediaId = "track:13:131", title = "Spring Allegro", url = tracks[0].url, mimeTypeHint = "audio/mpeg", contentKind = MfahContentKind.AUDIO)
        // prepare is a suspend call run to completion here; the cast to Ready throws if the engine
        // returns a failure.
        val plan = (runBlocking { MfahMediaFabricEngine().prepare(request) } as MfahFabricResult.Ready).plan
        // Both function arguments are empty; only the bridge's effect on the service's player is
        // checked.
        val bridge = MfahPlaybackBridge(app, {}, {})
        bridge.playFabricPlan(plan)
        // Playing the plan replaces the whole queue with one item carrying the request's media id.
        settle { player.mediaItemCount == 1 && player.currentMediaItem?.mediaId == "track:13:131" }
        bridge.release()
    }
}
