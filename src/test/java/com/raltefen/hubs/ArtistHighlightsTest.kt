/*
 * Checks the artist highlights feed and the artist profile screen. Documents are first written to
 * the artist_highlights Firestore collection, then each screen is built. The feed test expects
 * only documents with isLive set, ordered by updatedAt with the newest first. The open-profile
 * button must start the spotlight screen with the newest live document's id. The profile test
 * checks which links open and what the share intent carries.
 */
package com.raltefen.hubs

import android.content.Intent
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.ArtistHighlightsActivity
import com.raltefen.ArtistSpotlightActivity
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArtistHighlightsTest {
    /**
     * Because this is a getter, each use calls FirebaseFirestore.getInstance() again instead of
     * holding one instance for the life of the test object.
     */
    private val db get() = FirebaseFirestore.getInstance()

    @Before fun start() = TestApp.start()

    @Test
    fun liveFeedShowsLiveArtistsNewestFirstAndOpensTheirProfile() {
        db.collection("artist_highlights").document("nova").set(mapOf("isLive" to true, "title" to "Nova Live", "artistName" to "Nova", "updatedAt" to Timestamp(100, 0))).done()
        // Kai uses the field artist instead of artistName, and the check for "Artist: Kai" below
        // still expects the name to appear.
        db.collection("artist_highlights").document("kai").set(mapOf("isLive" to true, "title" to "Kai Tonight", "artist" to "Kai", "updatedAt" to Timestamp(200, 0))).done()
        db.collection("artist_highlights").document("old").set(mapOf("isLive" to false, "title" to "Old Show", "updatedAt" to Timestamp(300, 0))).done()
        val activity = Robolectric.buildActivity(ArtistHighlightsActivity::class.java).setup().get()
        waitUntil { "Nova Live" in activity.texts() }
        val shown = activity.texts()
        // Kai (updatedAt 200) must come before Nova (100). Old Show has the largest timestamp,
        // 300, but is not live, so it must not appear at all.
        assertTrue(shown, shown.indexOf("Kai Tonight") < shown.indexOf("Nova Live") && "Artist: Kai" in shown && "Old Show" !in shown)

        activity.tap("OPEN LIVE ARTIST PROFILE")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ArtistSpotlightActivity::class.java.name, opened.component?.className)
        // kai is the document id of the newest live entry, the first one shown.
        assertEquals("kai", opened.getStringExtra(ArtistSpotlightActivity.EXTRA_DOCUMENT_ID))
    }

    @Test
    fun emptyFeedSaysSo() {
        val activity = Robolectric.buildActivity(ArtistHighlightsActivity::class.java).setup().get()
        waitUntil { "updating" in activity.texts() }
        assertTrue("Artist Highlights are updating. Please try again shortly." in activity.texts())
    }

    @Test
    fun profileOpensOnlyWebLinksAndSharesTheProfile() {
        db.collection("artist_highlights").document("nova").set(mapOf("title" to "Nova Live", "artistName" to "Nova",
            "ticketUrl" to "https://tickets.example/nova", "merchandiseUrl" to "javascript:alert(1)", "link" to "https://nova.example")).done()
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), ArtistSpotlightActivity::class.java)
            .putExtra(ArtistSpotlightActivity.EXTRA_DOCUMENT_ID, "nova")
        val activity = Robolectric.buildActivity(ArtistSpotlightActivity::class.java, intent).setup().get()
        waitUntil { "VIEW TICKETS" in activity.texts() }
        assertTrue(activity.texts(), "ARTIST STORE — not published yet" in activity.texts())
        activity.tap("VIEW TICKETS")
        assertEquals("https://tickets.example/nova", shadowOf(activity).nextStartedActivity.dataString)
        activity.tap("SHARE ARTIST SPOTLIGHT")
        // The started intent carries the share intent under EXTRA_INTENT, as a chooser does. Its
        // text joins the title and the link with an em dash.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Nova Live — https://nova.example", share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
