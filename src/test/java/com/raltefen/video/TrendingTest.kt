/*
 * Robolectric tests of the trending screen and the video portal over documents in the trending
 * collection. trend seeds a live item by default, with a media link and the current time. The
 * first test hides items that are not live, filters by a genre chip, and hands a card through the
 * portal to the player as the queue entry "trending:t2". The other tests keep the newest of 21
 * items and make the portal refuse a bare URL with a dialog.
 */
package com.raltefen.video

import android.content.Intent
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.CatalogPlaybackActivity
import com.raltefen.TestApp
import com.raltefen.TrendingActivity
import com.raltefen.VideoPortalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrendingTest {
    /**
     * Every item gets the same artist, an "UP" status, a link built from its id and the current
     * time. live defaults to true.
     */
    private fun trend(id: String, title: String, category: String, live: Boolean = true) {
        FirebaseFirestore.getInstance().collection("trending").document(id).set(mapOf(
            "title" to title, "artist" to "Ada Lune", "category" to category, "status" to "UP",
            "link" to "https://media.example/$id.mp4", "isLive" to live, "updatedAt" to Timestamp.now()))
        TestApp.idle()
    }

    @Test
    fun genresModeListsLiveItemsFiltersByChipAndHandsACardToThePlayer() {
        TestApp.start()
        trend("t1", "Harbour Lights", "RAP")
        trend("t2", "Blue Hour", "BLUES")
        // This item is not live, so it must never be listed even though its genre matches.
        trend("t3", "Gone Quiet", "RAP", live = false)
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(TrendingActivity::class.java, Intent(app, TrendingActivity::class.java).putExtra("MODE", "GENRES")).setup().get()
        settle { "Harbour Lights" in activity.shown() && "Blue Hour" in activity.shown() }
        assertTrue("MFAH GENRES" in activity.shown() && "Gone Quiet" !in activity.shown())

        // Tapping the BLUES chip must drop the RAP item from the screen.
        click(activity.window.decorView, "BLUES")
        assertFalse("Harbour Lights" in activity.shown())
        // A card opens the portal with the trending document id, not the link.
        click(activity.window.decorView, "Blue Hour")
        val portal = started()
        assertEquals(VideoPortalActivity::class.java.name, portal.component!!.className)
        assertEquals("t2", portal.getStringExtra("TRENDING_ID"))

        // Building the portal from that intent must start the player right away, with the trending
        // id as its only queue entry.
        Robolectric.buildActivity(VideoPortalActivity::class.java, portal).setup()
        val player = started()
        assertEquals(CatalogPlaybackActivity::class.java.name, player.component!!.className)
        assertEquals(listOf("trending:t2"), player.queueIds())
    }

    @Test
    fun theTopListHoldsTheNewestOfMoreThanTwentyLiveItems() {
        TestApp.start()
        // The ids run with age, so the newest item has the last id.
        (1..21).forEach { FirebaseFirestore.getInstance().collection("trending").document("t%02d".format(it))
            .set(mapOf("title" to "Item $it", "category" to "RAP", "isLive" to true, "updatedAt" to Timestamp(1_700_000_000L + it, 0))) }
        TestApp.idle()
        val activity = Robolectric.buildActivity(TrendingActivity::class.java).setup().get()
        settle { "Item 21" in activity.shown() }
        // With more than twenty live items, the oldest one must not be shown.
        assertFalse("Item 1" in activity.shown())
    }

    @Test
    fun thePortalRefusesAVideoWithoutItsOriginalIdentity() {
        TestApp.start()
        val app = RuntimeEnvironment.getApplication()
        // Only VIDEO_URL is given, with no trending or other id, so the portal must refuse to
        // play.
        Robolectric.buildActivity(VideoPortalActivity::class.java, Intent(app, VideoPortalActivity::class.java)
            .putExtra("VIDEO_URL", "https://media.example/loose.mp4")).setup()
        val dialog = ShadowDialog.getLatestDialog()!!
        // The refusal is a dialog whose texts include both the title and the reason.
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Video unavailable", "Original video identity missing")))
    }
}
