/*
 * Checks that one search query brings together two kinds of results. Some matches are not seeded
 * by the test; others come from Firestore playlists, users and rooms, listed only when public or
 * discoverable. The first test also opens an album result. The second applies the USERS filter and
 * expects a station match to still show.
 */
package com.raltefen.hubs

import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.CatalogActivity
import com.raltefen.CatalogPlaybackActivity
import com.raltefen.SearchActivity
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
class SearchActivityTest {
    @Before fun start() = TestApp.start()

    @Test
    fun findsCatalogueRadioAndOpenFirestoreRecordsForTheQuery() {
        val db = FirebaseFirestore.getInstance()
        db.collection("playlists").add(mapOf("title" to "Harbour Evenings", "isPublic" to true)).done()
        db.collection("playlists").add(mapOf("title" to "Harbour Secrets", "isPublic" to false)).done()
        db.collection("users").add(mapOf("displayName" to "Harbour Hank", "discoverable" to true)).done()
        db.collection("users").add(mapOf("displayName" to "Harbour Hidden", "discoverable" to false)).done()
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // The query is lower case while the titles are capitalised, so matching is expected to
        // ignore case.
        activity.searchInput.setText("harbour")
        // Harbour Lights and Night Harbour are not written by the test, so they do not come from
        // the seeded Firestore records.
        waitUntil { "Harbour Hank" in activity.texts() && "Harbour Lights" in activity.texts() }
        val shown = activity.texts()
        assertTrue(shown, "Night Harbour" in shown && "Harbour Evenings" in shown)
        // The loading label must be gone, and records with isPublic or discoverable set to false
        // must be left out.
        assertTrue(shown, "Harbour Secrets" !in shown && "Harbour Hidden" !in shown && "Searching…" !in shown)

        activity.tap("Night Harbour")
        val album = shadowOf(activity).nextStartedActivity
        assertEquals(CatalogActivity::class.java.name, album.component?.className)
        // Night Harbour is expected to open the catalogue with album id 10. Here -1 is only the
        // default returned when the extra is missing.
        assertEquals(10, album.getIntExtra("ALBUM_ID", -1))
    }

    @Test
    fun filterNarrowsTheFirestoreSearchAndStationsMatchByName() {
        FirebaseFirestore.getInstance().collection("users").add(mapOf("displayName" to "Flagship Fan", "discoverable" to true)).done()
        FirebaseFirestore.getInstance().collection("rooms").add(mapOf("roomName" to "Flagship Lounge", "isDiscoverable" to true)).done()
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        activity.tap("USERS")
        activity.searchInput.setText("flagship")
        waitUntil { "Flagship Fan" in activity.texts() }
        // With the USERS filter on, the discoverable room is hidden, but the station still matches
        // by name.
        assertTrue(activity.texts(), "MFAH Flagship Radio" in activity.texts() && "Flagship Lounge" !in activity.texts())
        activity.tap("MFAH Flagship Radio")
        // The test waits because the intent is not there immediately after the tap.
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(CatalogPlaybackActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
