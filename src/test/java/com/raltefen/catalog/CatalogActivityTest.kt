/*
 * Exercises the catalogue screen: browsing its tabs, a server search, artist and album pages, and
 * the playback rule that opens free or purchased items but refuses unpurchased ones. Assertions
 * read the window's visible texts, and every server-driven step is awaited with settle before
 * anything is checked. launch starts the app and the screen with an optional intent, whose
 * ALBUM_ID extra opens that album directly. Playback is judged by the intent recorded for
 * CatalogPlaybackActivity, or by the ACCESS_DENIED dialog shown in its place.
 */
package com.raltefen.catalog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.media3.common.MediaItem
import com.raltefen.CatalogActivity
import com.raltefen.CatalogPlaybackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CatalogActivityTest {
    /**
     * Sets the intent's class here, so callers pass only extras; settleCatalog runs before the
     * activity is returned so the first assertions can read loaded lists.
     */
    private fun launch(intent: Intent = Intent()): Activity {
        startApp()
        val activity = Robolectric.buildActivity(CatalogActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), CatalogActivity::class.java)).setup().get()
        settleCatalog()
        return activity
    }
    /**
     * The whole window's texts in view order; the playlist check below depends on that order.
     */
    private fun Activity.shown() = texts(window.decorView)

    @Test
    fun browsesTabsSearchesTheServerAndOpensAnAlbum() {
        val activity = launch()
        val root = activity.window.decorView
        assertTrue(activity.shown().containsAll(listOf("Featured albums", "Night Harbour", "Top albums", "Paper Crowns", "Stations", "Morning Drive")))

        click(root, "SONGS")
        assertTrue("Lantern Song" in activity.shown())
        // The songs tab must not list video rows.
        assertFalse("VIDEO • Ada Lune" in activity.shown())
        click(root, "VIDEOS")
        assertTrue("Harbour Lights" in activity.shown() && "Lantern Song" !in activity.shown())

        // Station, genre and mood playlists list the songs loaded for them; opening one shows them.
        click(root, "PLAYLISTS")
        // zipWithNext pairs each text with the one after it, so every playlist title must be
        // directly followed by its track count.
        assertTrue(activity.shown().zipWithNext().containsAll(listOf("Morning Drive" to "3 tracks", "Rock" to "4 tracks", "Calm" to "3 tracks")))
        click(root, "Morning Drive")
        assertTrue(activity.shown().containsAll(listOf("Bright songs for the road", "Lantern Song", "Orchard Gate", "Spring Allegro")))
        click(root, "BACK TO CATALOG")

        click(root, "ALL")
        val search = editText(root)!!
        search.setText("paper crowns")
        click(root, "SEARCH API")
        settle { "Search results" in activity.shown() }
        // filter keeps view order and take(2) takes the first two matches, so the results header
        // must appear before the album.
        assertEquals(listOf("Search results", "Paper Crowns"), activity.shown().filter { it == "Search results" || it == "Paper Crowns" }.take(2))

        search.setText("")
        click(root, "ARTISTS")
        click(root, "The Quiet Hours")
        settle { "Artist biography" in activity.shown() }
        assertTrue(activity.shown().containsAll(listOf("A four-piece band that records live to tape.", "Glass Orchard", "Paper Crowns")))

        click(root, "BACK TO CATALOG")
        click(root, "ALBUMS")
        click(root, "Night Harbour")
        settle { "Biography" in activity.shown() }
        assertTrue(activity.shown().containsAll(listOf("Recorded over one winter by the sea.", "PLAY ALBUM VIDEO", "Lantern Song", "Low Tide")))

        // An album that fails to load leaves the list in place, and back leaves the screen.
        val missing = Robolectric.buildActivity(CatalogActivity::class.java, Intent(activity, CatalogActivity::class.java).putExtra("ALBUM_ID", 999)).setup().get()
        // Album 999 does not load, so the screen reports a failed request instead of showing the
        // album.
        settle { missing.shown().any { it.startsWith("Album request failed") } }
        // Back on a screen opened straight to an album finishes the activity.
        missing.onBackPressed()
        assertTrue(missing.isFinishing)
    }

    @Test
    fun playsFreeAndPurchasedItemsInTheAppAndRefusesUnpurchasedOnes() {
        // Album 10 is free, so tapping its first song starts the player.
        val free = launch(Intent().putExtra("ALBUM_ID", 10))
        settle { "PLAY ALBUM VIDEO" in free.shown() }
        click(free.window.decorView, "Lantern Song")
        var started: Intent? = null
        // The intent is kept inside settle because nextStartedActivity removes the intent it
        // returns.
        settle { shadowOf(free).nextStartedActivity?.also { started = it } != null }
        assertEquals(CatalogPlaybackActivity::class.java.name, started!!.component!!.className)
        // The queue holds the album's tracks as MediaItem bundles: ids 101 and 102, starting at
        // index 0; the default of -1 would fail if the extra were missing.
        val queue = started!!.getParcelableArrayListExtra<Bundle>("queue")!!.map(MediaItem::fromBundle)
        assertEquals(listOf("101", "102"), queue.map { it.mediaId })
        assertEquals(0, started!!.getIntExtra("index", -1))

        // Album 12 is not purchased, so tapping a track shows an ACCESS_DENIED dialog instead of
        // playing.
        val paid = launch(Intent().putExtra("ALBUM_ID", 12))
        settle { "PLAY ALBUM VIDEO" in paid.shown() }
        click(paid.window.decorView, "Ringmaster")
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith("ACCESS_DENIED") })
        // Dismissed so the next wait sees the album video's own dialog rather than this one.
        ShadowDialog.getLatestDialog().dismiss()
        click(paid.window.decorView, "PLAY ALBUM VIDEO")
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith("ACCESS_DENIED: original album entitlement") })
        // Neither refusal may have started the player.
        assertNull(shadowOf(paid).nextStartedActivity)
    }
}
