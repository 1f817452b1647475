/*
 * Exercises the podcast browser screen. seed() writes one published show with a free, a paid and
 * an unpublished episode, plus a draft show. Tests launch PodcastActivity, sometimes with a
 * SEARCH_QUERY or PODCAST_ID extra. Checks cover the listing filters, following with its per-user
 * document and follower counter, and the queue handed to the now-playing screen. They also cover
 * refusal of paid episodes and, with the real playback service bound, the history and progress
 * documents written while an episode plays.
 */
package com.raltefen.podcasts

import android.content.Intent
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.google.firebase.firestore.FirebaseFirestore
import androidx.media3.session.MediaLibraryService
import com.raltefen.CatalogPlaybackActivity
import com.raltefen.MfahPlaybackService
import com.raltefen.Episode
import com.raltefen.Podcast
import com.raltefen.PodcastActivity
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PodcastActivityTest {
    private val db get() = FirebaseFirestore.getInstance()

    @Before
    fun seed() {
        TestApp.start()
        bindPlaybackService(null)
        val free = Episode(id = "e1", title = "Pilot", mediaUrl = "https://media.example/pilot.mp3", isPublished = true, publishedAt = 1)
        // paid and hidden are copies of free, differing only in id, title and accessType or
        // isPublished.
        val paid = free.copy(id = "e2", title = "Members only", accessType = "PAID")
        val hidden = free.copy(id = "e3", title = "Unreleased", isPublished = false)
        db.collection("podcasts").document("p1").set(Podcast(title = "Morning Show", status = "PUBLISHED", isPublished = true, episodes = listOf(free, paid, hidden))).done()
        db.collection("podcasts").document("p2").set(Podcast(title = "Draft Show", status = "DRAFT")).done()
    }

    /**
     * An empty Intent carries no filter extras; idling after setup lets the Firestore load land
     * before texts are read.
     */
    private fun launch(intent: Intent = Intent()) =
        Robolectric.buildActivity(PodcastActivity::class.java, intent).setup().get().also { TestApp.idle() }

    @Test
    fun listsPublishedShowsAndEpisodesOnly() {
        val texts = launch().window.decorView.texts()
        assertTrue(texts.containsAll(listOf("Morning Show", "Pilot", "Members only")))
        // Draft Show has status DRAFT and Unreleased has isPublished false, so neither may be
        // listed.
        assertFalse("Draft Show" in texts || "Unreleased" in texts)
        // A search that matches no show leaves the empty message.
        val none = launch(Intent().putExtra("SEARCH_QUERY", "cooking")).window.decorView.texts()
        assertTrue("No published podcasts returned by MFAH." in none)
    }

    @Test
    fun followThenUnfollowCountsOnce() {
        // Following needs a signed-in user; the follow document lives under users, then the uid,
        // then podcastFollows, keyed by the show id.
        val uid = signIn("fan@example.com")
        val screen = launch().window.decorView
        screen.tap("FOLLOW / UNFOLLOW SHOW")
        val follow = db.collection("users").document(uid).collection("podcastFollows").document("p1").get().done()
        assertEquals("p1", follow.getString("podcastId"))
        assertTrue(follow.getLong("followedAt")!! > 0)
        // The show's followerCount reads 1 after the first tap and goes back to 0 after the
        // second.
        assertEquals(1L, db.collection("podcasts").document("p1").get().done().getLong("followerCount"))
        screen.tap("FOLLOW / UNFOLLOW SHOW")
        assertFalse(db.collection("users").document(uid).collection("podcastFollows").document("p1").get().done().exists())
        assertEquals(0L, db.collection("podcasts").document("p1").get().done().getLong("followerCount"))
        // A follow outlives its show's deletion and can still be removed.
        screen.tap("FOLLOW / UNFOLLOW SHOW")
        db.collection("podcasts").document("p1").delete().done()
        screen.tap("FOLLOW / UNFOLLOW SHOW")
        assertFalse(db.collection("users").document(uid).collection("podcastFollows").document("p1").get().done().exists())
    }

    @Test
    fun freeEpisodeOpensNowPlayingWithItsPodcastQueue() {
        val activity = launch()
        activity.window.decorView.tap("Pilot")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CatalogPlaybackActivity::class.java.name, started.component?.className)
        val queue = started.getParcelableArrayListExtra<Bundle>("queue")!!
        // The paid episode is left out of the queue; the tapped one is where playback starts.
        assertEquals(listOf("podcast:p1:e1"), queue.map { MediaItem.fromBundle(it).mediaId })
        assertEquals(0, started.getIntExtra("index", -1))
        // The episode's mediaUrl travels in the item bundle under originalSource.
        assertEquals("https://media.example/pilot.mp3", queue[0].getString("originalSource"))
    }

    @Test
    fun paidEpisodeIsRefused() {
        val activity = launch()
        activity.window.decorView.tap("Members only")
        // No activity starts; the refusal shows up only as a toast whose text includes
        // ACCESS_DENIED.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ACCESS_DENIED"))
    }

    @Test
    fun playingAnEpisodeRecordsItsHistoryAndProgress() {
        val uid = signIn("listener@example.com")
        // The episode URL joins a base read from a system property with a media path.
        val url = System.getProperty("admin.catalog.example") + "/media/7.wav"
        val live = Episode(id = "e9", title = "Tonight", mediaUrl = url, isPublished = true)
        db.collection("podcasts").document("p3").set(Podcast(title = "Live Show", host = "Ada", status = "PUBLISHED", episodes = listOf(live))).done()
        // A real MfahPlaybackService is created and its binder registered, replacing the null
        // binding from seed(), so the app's controller reaches it.
        val service = Robolectric.buildService(MfahPlaybackService::class.java).create().get()
        bindPlaybackService(service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE).setClass(service, MfahPlaybackService::class.java)))
        val activity = launch(Intent().putExtra("PODCAST_ID", "p3"))
        activity.window.decorView.tap("Tonight")
        // What the now-playing screen hands to the service's player.
        val queue = shadowOf(activity).nextStartedActivity.getParcelableArrayListExtra<Bundle>("queue")!!
            .map { MediaItem.fromBundle(it).buildUpon().setUri(it.getString("originalSource")).build() }
        // The stand-in's episode lasts a second; looping it plays on past the five-second progress report.
        service.exoPlayer!!.run { repeatMode = Player.REPEAT_MODE_ONE; setMediaItems(queue); prepare(); play() }
        // The history document id is the content type and the episode id joined by an underscore:
        // episode_e9.
        val history = db.collection("users").document(uid).collection("playback_history").document("episode_e9")
        // The entry is written from playback callbacks, so the test polls until it carries the
        // show's title as parentTitle.
        settle { history.get().done().getString("parentTitle") == "Live Show" }
        val entry = history.get().done()
        assertEquals(listOf("p3", url), listOf(entry.getString("parentId"), entry.getString("sourceUrl")))
        assertTrue(entry.getLong("positionMs")!! >= 0)
        // Every five seconds of play the episode's resume point is stored for the listener.
        val progress = db.collection("users").document(uid).collection("podcastProgress").document("p3_e9")
        // The progress document, keyed by show and episode id joined with an underscore, is polled
        // for until it exists.
        settle { progress.get().done().exists() }
        // A durationMs above 0 shows that the media length was known when the progress was saved.
        assertTrue(progress.get().done().getLong("durationMs")!! > 0)
    }
}
