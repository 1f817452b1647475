/*
 * Tests the radio playback service as a car host sees it. It browses and searches the library
 * through radioBrowser() and checks where picked items go: the radio player, the catalogue, or
 * nowhere for paid episodes. It also checks how transport commands are handed off while
 * MfahAutomotiveNowPlaying says the catalogue owns playback. The last test drives the catalogue
 * resolver directly on the IO dispatcher. Each test starts TestApp, binds the service through
 * bindRadioService() and stops it in end().
 */
package com.raltefen.radio

import android.os.Bundle
import android.os.Looper
import android.os.Process
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.Episode
import com.raltefen.Podcast
import com.raltefen.TestApp
import com.raltefen.automotive.MfahAutomotiveNowPlaying
import com.raltefen.automotive.MfahAutomotivePlayableRouter
import com.raltefen.automotive.MfahAutomotivePlaybackAuthority
import com.raltefen.automotive.MfahAutomotivePlaybackRoute
import com.raltefen.automotive.MfahAutomotiveSession
import com.raltefen.automotive.MfahAutomotivePlaybackAuthorityState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlinx.coroutines.async

@RunWith(RobolectricTestRunner::class)
class RadioServiceTest {
    /**
     * A test-only controller for this app's own package and process uid, passed where a session
     * callback needs a caller.
     */
    private val own = MediaSession.ControllerInfo.createTestOnlyControllerInfo("com.raltefen", 0, Process.myUid(), 0, 0, false, Bundle())
    /**
     * Waits up to 40 seconds of looper and real time for the future; get() then returns at once or
     * rethrows its failure.
     */
    private fun <T> ListenableFuture<T>.done(): T { settle(40) { isDone }; return get() }

    @After fun end() = stopRadioService()

    @Test
    fun carLibraryBrowsesSearchesAndRoutesAddedItemsToTheirPlayers() {
        TestApp.start()
        // Advances the main looper's clock by an hour, running everything posted within that span
        // before the show is seeded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        val free = Episode(id = "e1", title = "Lagos Mornings", mediaUrl = "https://media.example/e1.mp3", isPublished = true)
        val paid = Episode(id = "e2", title = "Lagos Nights", mediaUrl = "https://media.example/e2.mp3", isPublished = true, accessType = "PAID")
        FirebaseFirestore.getInstance().collection("podcasts").document("p1")
            .set(Podcast(title = "City Talk", status = "PUBLISHED", isPublished = true, episodes = listOf(free, paid))).let { task -> settle { task.isComplete } }
        val service = bindRadioService()
        // A car host browses and plays through a controller; the items it gets back carry no stream URI.
        val car = radioBrowser()
        fun children(id: String, page: Int = 0, size: Int = 50) = car.getChildren(id, page, size, null).done()

        assertEquals("mfah:auto:root", car.getLibraryRoot(null).done().value!!.mediaId)
        assertEquals(6, children("mfah:auto:root").value!!.size)
        // Page 1 with size 4 holds the radio list's fifth to eighth stations.
        val stations = children("mfah:auto:radio", page = 1, size = 4).value!!
        assertEquals(listOf("5", "L1", "L2", "L3").map { "mfah:auto:station:$it" }, stations.map { it.mediaId })
        assertTrue(stations.all { it.mediaMetadata.isPlayable == true && it.mediaMetadata.isBrowsable == false && it.localConfiguration == null })
        // A station is playable but not browsable, so asking for its children fails with
        // ERROR_BAD_VALUE.
        assertEquals(SessionError.ERROR_BAD_VALUE, children("mfah:auto:station:5").resultCode)
        val episodes = children("mfah:auto:podcasts").value!!
        // The paid episode is still listed; it is only refused when picked.
        assertEquals(listOf("mfah:auto:podcast:p1:episode:e1", "mfah:auto:podcast:p1:episode:e2"), episodes.map { it.mediaId })

        assertEquals(LibraryResult.RESULT_SUCCESS, car.search("lagos", null).done().resultCode)
        // The query is padded with spaces yet returns the same two episodes, so surrounding
        // whitespace does not change the results.
        assertEquals(episodes.map { it.mediaId }, car.getSearchResult(" lagos ", 0, 10, null).done().value!!.map { it.mediaId })

        // A picked station plays from the repository's stream with its own artwork; a free episode plays, a paid one is left out.
        val player = service.player
        car.setMediaItem(stations[0])
        settle { player.currentMediaItem?.mediaId == "5" }
        // The car item carried no URI, so the service must have looked the station up by id to get
        // this stream and artwork.
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/api/livestream-redirect/WPPZFM.mp3"))
        assertEquals("https://i.ibb.co/3pZ0xY4/mfah-news.png", player.currentMediaItem!!.mediaMetadata.artworkUri.toString())
        car.setMediaItem(episodes[0])
        settle { player.currentMediaItem?.mediaId == episodes[0].mediaId }
        assertEquals("https://media.example/e1.mp3", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        car.setMediaItem(episodes[1])
        // Picking the paid episode leaves the player with no items rather than playing it.
        settle { player.mediaItemCount == 0 }
        // A car track item, built with a stream URI and no album, goes to the catalogue by its number.
        val track = MfahAutomotiveSession().trackItem("101", "Harbour Lights", mediaUrl = "https://media.example/101.mp3")
        // With no album, the router sends the track to the catalogue by its bare number and not to
        // the radio player.
        assertEquals(MfahAutomotivePlaybackRoute(MfahAutomotivePlaybackAuthority.CATALOG, "101"), MfahAutomotivePlayableRouter().route(track))
    }

    @Test
    fun whileTheCatalogOwnsPlaybackTransportGoesToItAndNotToTheRadio() {
        TestApp.start()
        val service = bindRadioService()
        val session = service.onGetSession(own)!!
        val callback = service.LibraryCallback()
        service.player.setMediaItem(MediaItem.fromUri("http://127.0.0.1/one")); TestApp.idle()
        // Marks the catalogue as the playback owner for content 101, with state STATE_READY.
        MfahAutomotiveNowPlaying.update(MfahAutomotivePlaybackAuthorityState.CATALOG, "101", androidx.media3.common.MediaMetadata.EMPTY,
            true, Player.STATE_READY, 0, 0, 0, 1, false, false, false)
        // While the catalogue owns playback, play/pause from a controller is refused, but seeking
        // within the current item still succeeds.
        assertEquals(SessionResult.RESULT_ERROR_NOT_SUPPORTED, callback.onPlayerCommandRequest(session, own, Player.COMMAND_PLAY_PAUSE))
        assertEquals(SessionResult.RESULT_SUCCESS, callback.onPlayerCommandRequest(session, own, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM))
        // State changes of the paused radio player leave the catalogue in charge; a station set on it takes over.
        service.player.prepare(); TestApp.idle()
        assertEquals(MfahAutomotivePlaybackAuthorityState.CATALOG, MfahAutomotiveNowPlaying.snapshot().authority)
        service.player.setMediaItem(MediaItem.fromUri("http://127.0.0.1/two")); TestApp.idle()
        // A new media item on the radio player claims ownership back as RADIO_OR_PODCAST, which
        // the prepare() just before did not.
        assertEquals(MfahAutomotivePlaybackAuthorityState.RADIO_OR_PODCAST, MfahAutomotiveNowPlaying.snapshot().authority)
        MfahAutomotiveNowPlaying.clear(MfahAutomotivePlaybackAuthorityState.CATALOG)
        // After clear() with CATALOG, play/pause goes through to the radio again.
        assertEquals(SessionResult.RESULT_SUCCESS, callback.onPlayerCommandRequest(session, own, Player.COMMAND_PLAY_PAUSE))
    }

    @Test
    fun theCarCatalogResolverGivesOnlyAKnownTracksTrustedStream() {
        TestApp.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        val resolver = com.raltefen.automotive.MfahAutomotiveCatalogResolver()
        fun resolve(id: String): MediaItem? {
            // resolve() runs on the IO dispatcher, and the test polls until the deferred
            // completes.
            val job = kotlinx.coroutines.GlobalScope.async(kotlinx.coroutines.Dispatchers.IO) { resolver.resolve(id) }
            settle(40) { job.isCompleted }
            return job.getCompleted()
        }
        // Spaces around the id are trimmed, and the result's URI is the catalogue's media file for
        // track 101.
        val track = resolve(" 101 ")!!
        assertEquals("101", track.mediaId)
        assertTrue(track.localConfiguration!!.uri.toString().endsWith("/media/101.wav"))
        assertEquals(null, resolve("999999"))
        // Unknown numbers and composite media ids both resolve to null, so only a bare known track
        // number yields a stream.
        assertEquals(null, resolve("track:10:101"))
    }
}
