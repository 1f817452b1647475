/*
 * Exercises the podcast creator tools with a signed-in host. Tests cover the creator studio's
 * route to the show manager and the create, publish and episode flow of PodcastCreatorActivity.
 * They also cover its paid-show rules and the owner check in PodcastRepository. Fields are filled
 * by hint and buttons tapped by text, and the stored show is read back through onlyShow(), which
 * looks it up by creatorUid.
 */
package com.raltefen.podcasts

import android.app.AlertDialog
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.CreatorStudioActivity
import com.raltefen.Episode
import com.raltefen.Podcast
import com.raltefen.PodcastCreatorActivity
import com.raltefen.PodcastRepository
import com.raltefen.TestApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PodcastCreatorActivityTest {
    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var uid: String

    @Before
    fun start() {
        TestApp.start()
        bindPlaybackService(null)
        uid = signIn("host@example.com")
    }

    private fun launch() = Robolectric.buildActivity(PodcastCreatorActivity::class.java).setup().get().window.decorView.also { TestApp.idle() }

    /**
     * single() fails the test unless exactly one show has this creatorUid.
     */
    private fun onlyShow() = db.collection("podcasts").whereEqualTo("creatorUid", uid).get().done().documents.single()

    @Test
    fun creatorStudioMyPodcastsOpensMyShows() {
        val studio = Robolectric.buildActivity(CreatorStudioActivity::class.java).setup().get()
        // The studio loads asynchronously, so each tap first waits until its busy flag clears.
        settle { !studio.busy }
        studio.window.decorView.tap("My Content / My Podcasts / Ad Campaigns")
        settle { !studio.busy }
        studio.window.decorView.tap("My Podcasts")
        assertEquals(PodcastCreatorActivity::class.java.name, shadowOf(studio).nextStartedActivity.component!!.className)
    }

    @Test
    fun createPublishAndManageEpisodes() {
        val screen = launch()
        screen.tap("NEW SHOW")
        screen.fill("Title", "Night Desk"); screen.fill("Description", "Late news"); screen.fill("Host", "Ada")
        screen.tap("SAVE")
        // List rows read as the title and status joined by a middle dot, and a new show starts as
        // DRAFT.
        assertTrue("Night Desk · DRAFT" in screen.texts())
        screen.tap("PUBLISH")
        assertEquals("PUBLISHED", onlyShow().getString("status"))
        assertEquals(true, onlyShow().getBoolean("isPublished"))

        screen.tap("EPISODES")
        screen.tap("ADD EPISODE")
        screen.fill("Title", "Episode one"); screen.fill("Media URL", "https://media.example/one.mp3")
        screen.tap("SAVE")
        // No format or access was entered, so the episode row shows AUDIO and FREE.
        assertTrue("Episode one · AUDIO · FREE · DRAFT" in screen.texts())
        screen.tap("PUBLISH")
        assertTrue("Episode one · AUDIO · FREE · PUBLISHED" in screen.texts())
        val stored = onlyShow().toObject(Podcast::class.java)!!
        assertTrue(stored.isPublished && stored.episodes.single().isPublished)
        screen.tap("DELETE")
        // episodeCount drops to 0 once the only episode is deleted.
        assertEquals(0L, onlyShow().getLong("episodeCount"))
        // Show details saved from a list read before an episode was added keep that episode.
        screen.tap("MY SHOWS")
        // TestApp.call adds an episode straight through the repository, while the screen still
        // holds the list it read before.
        TestApp.call { PodcastRepository().addEpisode(onlyShow().id, Episode(title = "Episode two")) }
        screen.tap("EDIT")
        screen.fill("Description", "Later news")
        screen.tap("SAVE")
        // The save changes the description yet keeps the episode added behind the screen's back,
        // so the count reads 1.
        assertEquals(listOf("Later news", "Episode two"), onlyShow().toObject(Podcast::class.java)!!.let { listOf(it.description) + it.episodes.map(Episode::title) })
        assertEquals(1L, onlyShow().getLong("episodeCount"))
    }

    @Test
    fun paidShowNeedsPriceAndCannotBeDeletedWhileSubscribed() {
        val screen = launch()
        screen.tap("NEW SHOW")
        screen.fill("Title", "Club"); screen.fill("Description", "Members"); screen.fill("Access: FREE, PAID or HYBRID", "PAID")
        screen.tap("SAVE")
        // Saving a PAID show with no price shows this error dialog.
        assertEquals("Paid podcasts require a subscription price.", dialogMessage())

        // A stored paid show with three subscribers, written directly so a fresh list screen
        // offers it for deletion.
        db.collection("podcasts").document("club").set(Podcast(creatorUid = uid, title = "Club", description = "Members", accessType = "PAID", subscriptionPriceCents = 499, subscriberCount = 3)).done()
        val list = launch()
        list.tap("DELETE")
        pressDialog(AlertDialog.BUTTON_POSITIVE)
        // Deletion is refused even after confirmation, and the document stays.
        assertTrue(dialogMessage().startsWith("This show has active subscribers."))
        assertTrue(db.collection("podcasts").document("club").get().done().exists())
    }

    @Test
    fun onlyTheOwnerMayChangeAShow() {
        db.collection("podcasts").document("theirs").set(Podcast(creatorUid = "someone-else", title = "Theirs", description = "x", status = "PUBLISHED")).done()
        // runCatching turns the repository's failure into a Result, so the deferred completes even
        // when unpublishing throws.
        val attempt = GlobalScope.async(Dispatchers.Main) { runCatching { PodcastRepository().unpublishPodcast("theirs") } }
        TestApp.idle()
        // After idling, getCompleted() returns at once; the owner-check message is compared, and
        // the status must still be PUBLISHED.
        assertEquals("Only the podcast owner can modify this show.", attempt.getCompleted().exceptionOrNull()?.message)
        assertEquals("PUBLISHED", db.collection("podcasts").document("theirs").get().done().getString("status"))
    }
}
