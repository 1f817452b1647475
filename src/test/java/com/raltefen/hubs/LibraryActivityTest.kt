/*
 * Walks the library screen from empty to one playlist. A new member creates a playlist through the
 * create dialog, and the test reads it back from Firestore by ownerUid. It then checks that
 * tapping the playlist opens its detail screen with the stored id, and that tapping a genre opens
 * radio filtered by that genre.
 */
package com.raltefen.hubs

import android.app.AlertDialog
import android.widget.EditText
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.LibraryActivity
import com.raltefen.PlaylistDetailActivity
import com.raltefen.RadioActivity
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LibraryActivityTest {
    @Test
    fun createsAPlaylistListsItAndOpensGenresAndPlaylists() {
        TestApp.start()
        val uid = signUp()
        val activity = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        // The test waits for the empty-state text first, so the create button is tapped only after
        // the screen has shown its initial, empty list.
        waitUntil { "No playlists found. Create one above." in activity.texts() }

        activity.tap("+ CREATE NEW PLAYLIST")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Destructuring takes the dialog's first two EditTexts in layout order, name then genre.
        // If the dialog reorders its fields, the values are stored swapped.
        val (name, genre) = dialog.window!!.decorView.descendants().filterIsInstance<EditText>()
        name.setText("Road Trip"); genre.setText("Soul")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { "Road Trip" in activity.texts() }
        val stored = FirebaseFirestore.getInstance().collection("playlists").whereEqualTo("ownerUid", uid).get().done().documents.single()
        // The genre typed into the dialog is expected back as the playlist's description field.
        assertEquals(listOf("Road Trip", "Soul"), listOf(stored.getString("title"), stored.getString("description")))

        activity.tap("Road Trip")
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(PlaylistDetailActivity::class.java.name, detail.component?.className)
        assertEquals(stored.id, detail.getStringExtra("PLAYLIST_ID"))
        activity.tap("Love Songs")
        val radio = shadowOf(activity).nextStartedActivity
        assertEquals(RadioActivity::class.java.name, radio.component?.className)
        assertEquals("Love Songs", radio.getStringExtra("FILTER_CATEGORY"))
    }
}
