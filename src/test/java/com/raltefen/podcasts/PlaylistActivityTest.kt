/*
 * Exercises the playlist list screen under Robolectric. Each test seeds Firestore and sometimes
 * signs in a user, launches PlaylistActivity, then checks the texts on screen, the intent it
 * starts and the documents it writes. start() runs before any seeding, so TestApp is ready and the
 * playback service is bound to a null binder. Seeding happens before launch(), which idles after
 * setup, so the list query has already filled the screen when texts() reads it.
 */
package com.raltefen.podcasts

import android.app.AlertDialog
import android.widget.EditText
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.Playlist
import com.raltefen.PlaylistActivity
import com.raltefen.PlaylistDetailActivity
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PlaylistActivityTest {
    private val db get() = FirebaseFirestore.getInstance()

    @Before
    fun start() { TestApp.start(); bindPlaybackService(null) }

    /**
     * Idling after setup lets the activity's queued work finish, so callers see a filled screen.
     */
    private fun launch() = Robolectric.buildActivity(PlaylistActivity::class.java).setup().get().also { TestApp.idle() }

    @Test
    fun listsPublicAndOwnPlaylists() {
        val uid = signIn("listener@example.com")
        db.collection("playlists").document("a").set(Playlist(ownerUid = "other", title = "Open Mix", isPublic = true)).done()
        db.collection("playlists").document("b").set(Playlist(ownerUid = uid, title = "My Mix")).done()
        db.collection("playlists").document("c").set(Playlist(ownerUid = "other", title = "Their Mix")).done()
        val texts = launch().window.decorView.texts()
        assertTrue(texts.containsAll(listOf("Open Mix", "My Mix")))
        // Playlist c belongs to someone else and is not marked public, so it must be filtered out.
        assertFalse("Their Mix" in texts)
    }

    @Test
    fun createPlaylistOpensItsDetail() {
        val uid = signIn("maker@example.com")
        val activity = launch()
        activity.window.decorView.tap("CREATE PLAYLIST")
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("  Gym  ")
        // The name was typed with surrounding spaces; the check below expects the stored title
        // trimmed to "Gym".
        pressDialog(AlertDialog.BUTTON_POSITIVE)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PlaylistDetailActivity::class.java.name, opened.component?.className)
        val id = opened.getStringExtra("PLAYLIST_ID")!!
        val stored = db.collection("playlists").document(id).get().done()
        // The document id comes from the detail intent's PLAYLIST_ID extra and must also be
        // written into the document's own playlistId field.
        assertEquals(listOf("Gym", uid, id), listOf(stored.getString("title"), stored.getString("ownerUid"), stored.getString("playlistId")))
        assertTrue("Gym" in activity.window.decorView.texts())
    }

    @Test
    fun signedOutCannotCreate() {
        launch().window.decorView.tap("CREATE PLAYLIST")
        // No user is signed in here, so tapping create shows a refusal dialog instead of the name
        // prompt.
        assertEquals("Sign in to create playlists", dialogMessage())
    }
}
