/*
 * Robolectric tests of the reels feed. The reel helper seeds documents that are visible by
 * default, and each test overrides single fields to make a reel unfit. The first test binds the
 * playback service before launching, filters the feed, then likes, follows and saves a reel,
 * checking the Firestore writes and the intents the other buttons start. The second test shows a
 * commercial campaign as one sponsored reel.
 */
package com.raltefen.video

import android.content.Intent
import android.view.View
import com.google.firebase.firestore.FirebaseFirestore
import androidx.media3.session.MediaLibraryService
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.raltefen.MfahPlaybackService
import com.raltefen.R
import com.raltefen.ReelsActivity
import com.raltefen.TestApp
import com.raltefen.podcasts.bindPlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReelsTest {
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Merges fields over a fully visible default reel. Map + lets later keys win, so passing
     * "moderationStatus" to "PENDING" replaces "APPROVED" and nothing else.
     */
    private fun reel(id: String, vararg fields: Pair<String, Any?>) {
        db.collection("reels").document(id).set(mapOf(
            "videoUrl" to "https://media.example/$id.mp4", "songTitle" to "Reel $id", "creatorId" to "creator1",
            "creatorName" to "Creator One", "visibility" to "public", "isPublished" to true, "moderationStatus" to "APPROVED",
            "createdAt" to 1L, "likesCount" to 0L) + fields)
        TestApp.idle()
    }

    /**
     * setClass keeps any extras already on the passed intent, such as CAMPAIGN_ID, while pointing
     * it at ReelsActivity.
     */
    private fun launch(intent: Intent = Intent()) =
        Robolectric.buildActivity(ReelsActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), ReelsActivity::class.java)).setup().get()

    @Test
    fun feedShowsApprovedPublicReelsAndSavesLikesAndFollows() {
        TestApp.start()
        val uid = signIn()
        reel("r1")
        // r2 is pending, r3 is private and r4 has a YouTube link, so r1 is the only reel that may
        // reach the feed, as the item count of 1 checks.
        reel("r2", "moderationStatus" to "PENDING")
        reel("r3", "visibility" to "private")
        reel("r4", "videoUrl" to "https://www.youtube.com/watch?v=x")
        val service = Robolectric.buildService(MfahPlaybackService::class.java).create().get()
        // The service is created and bound before the activity launches, so the feed can attach a
        // player; the settle condition requires one.
        bindPlaybackService(service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE).setClass(service, MfahPlaybackService::class.java)))
        val activity = launch()
        // The pager's first child is the RecyclerView it hosts, used below to wait for the rebind
        // after a like.
        val rows = activity.findViewById<ViewPager2>(R.id.viewPager).getChildAt(0) as RecyclerView
        settle { activity.adapter.itemCount == 1 && "Reel r1" in activity.shown() && activity.findViewById<PlayerView>(R.id.playerView).player != null }

        activity.findViewById<View>(R.id.btnLike).performClick()
        // Waiting also until there are no pending adapter updates and no animation lets the row
        // rebind after the like before the player is checked.
        settle { "Like preference saved" == org.robolectric.shadows.ShadowToast.getTextOfLatestToast() && !rows.hasPendingAdapterUpdates() && !rows.isAnimating }
        // The liked reel keeps its video, and play/pause still answers.
        assertNotNull(activity.findViewById<PlayerView>(R.id.playerView).player)
        val playPause = activity.findViewById<View>(R.id.btnPlayPause)
        val before = playPause.contentDescription
        playPause.performClick()
        // A working play/pause button changes its content description when clicked.
        assertNotEquals(before, playPause.contentDescription)
        val liked = db.collection("users").document(uid).collection("likedReels").document("r1").get().also { TestApp.idle() }.result
        assertTrue(liked.exists())
        // The like must be recorded under the viewer's likedReels and must raise likesCount from 0
        // to 1.
        assertEquals(1L, db.collection("reels").document("r1").get().also { TestApp.idle() }.result.getLong("likesCount"))

        activity.findViewById<View>(R.id.btnFollow).performClick()
        settle { "Follow preference saved" == org.robolectric.shadows.ShadowToast.getTextOfLatestToast() }
        // A follow is stored under the creator's followers collection, keyed by the viewer's uid.
        val follower = db.collection("users").document("creator1").collection("followers").document(uid).get().also { TestApp.idle() }.result
        assertTrue(follower.exists())

        // Save goes through the more-options sheet; comment, share, the creator and upload open their screens.
        activity.findViewById<View>(R.id.btnSave).performClick(); TestApp.idle()
        // Save opens a dialog; the reel is saved only from its save option.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.optionSaveReel).performClick()
        settle { "Reel Saved to Library" == org.robolectric.shadows.ShadowToast.getTextOfLatestToast() }
        assertTrue(db.collection("users").document(uid).collection("savedReels").document("r1").get().also { TestApp.idle() }.result.exists())
        activity.findViewById<View>(R.id.btnComment).performClick()
        assertEquals("r1", started().getStringExtra("REEL_ID"))
        activity.findViewById<View>(R.id.btnShare).performClick()
        // Share starts a chooser that wraps the real intent in EXTRA_INTENT, and that intent's
        // text must end with the reel id line.
        assertTrue(started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("MFAH Reel ID: r1"))
        activity.findViewById<View>(R.id.creatorName).performClick()
        assertEquals("creator1", started().getStringExtra(com.raltefen.ProfileActivity.EXTRA_CREATOR_UID))
        activity.findViewById<View>(R.id.uploadReel).performClick()
        // Upload opens the upload screen with kind set to "REEL".
        assertEquals("REEL", started().getStringExtra("kind"))
    }

    @Test
    fun aCampaignTurnsItsApprovedReelsCommercialIntoASponsoredReel() {
        TestApp.start()
        // The campaign document is a published, approved commercial placed in reels, with its
        // media under assets.
        db.collection("creatorCinema").document("ad1").set(mapOf(
            "kind" to "COMMERCIAL", "isPublished" to true, "status" to "PUBLISHED", "moderationStatus" to "APPROVED",
            "metadata" to mapOf("campaignName" to "Winter Sale", "advertiser" to "Harbour Shop", "placement" to "REELS"),
            "assets" to mapOf("media" to "https://media.example/ad1.mp4")))
        TestApp.idle()
        val activity = launch(Intent().putExtra("CAMPAIGN_ID", "ad1"))
        settle { activity.adapter.itemCount == 1 && "Sponsored • Harbour Shop" in activity.shown() }
        // A sponsored reel must hide the like button.
        assertFalse(activity.findViewById<View>(R.id.btnLike).isShown)
    }
}
