package com.raltefen.podcasts

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.media3.common.MediaItem
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.CatalogPlaybackActivity
import com.raltefen.CreatorFixtures
import com.raltefen.MFAHMediaLibrary
import com.raltefen.Playlist
import com.raltefen.PlaylistDetailActivity
import com.raltefen.PlaylistItem
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PlaylistDetailActivityTest {
    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var uid: String

    @Before
    fun seed() {
        TestApp.start()
        bindPlaybackService(null)
        uid = signIn("curator@example.com")
        db.collection("playlists").document("pl1").set(Playlist(playlistId = "pl1", ownerUid = uid, title = "Road Trip")).done()
        val series = CreatorFixtures.sitcomFixtures.first()
        val episode = series.seasons.first().episodes.first()
        // i2 is written before i1 but has the higher sortOrder, so the screen must order by
        // sortOrder and not by write order.
        item("i2", PlaylistItem(sortOrder = 1, albumId = series.id, contentId = episode.id.toString(), contentType = "episode", title = "Second"))
        item("i1", PlaylistItem(sortOrder = 0, contentId = "950", contentType = "film", title = "First"))
    }

    /**
     * copy() stamps the document id as itemId and ties each item to pl1 and the signed-in user, so
     * callers give only content fields.
     */
    private fun item(id: String, item: PlaylistItem) =
        db.collection("playlist_items").document(id).set(item.copy(itemId = id, playlistId = "pl1", addedByUid = uid)).done()

    /**
     * The playlist id reaches the activity only through the intent's data URI, so every test also
     * covers deep-link parsing.
     */
    private fun open() = Robolectric.buildActivity(PlaylistDetailActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("mfah://playlist/pl1"))).setup().get().also { TestApp.idle() }

    /**
     * Maps each pl1 item's document id to its sortOrder; the map is empty once the playlist has no
     * items.
     */
    private fun sortOrders() = db.collection("playlist_items").whereEqualTo("playlistId", "pl1").get().done()
        .documents.associate { it.id to it.getLong("sortOrder") }

    @Test
    fun deepLinkShowsPlaylistAndPlaysTappedItemInQueue() {
        val activity = open()
        val texts = activity.window.decorView.texts()
        assertTrue("Road Trip" in texts)
        assertTrue(texts.indexOf("First") < texts.indexOf("Second"))
        activity.window.decorView.tap("First")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CatalogPlaybackActivity::class.java.name, started.component?.className)
        val queue = started.getParcelableArrayListExtra<Bundle>("queue")!!.map { MediaItem.fromBundle(it).mediaId }
        // The index extra points into the queue at the tapped item, whose media id is its content
        // type and id joined by a colon: film and 950 give film:950.
        assertEquals("film:950", queue[started.getIntExtra("index", -1)])
        // The row is usable again once the resolve has finished.
        assertTrue((activity.window.decorView.viewWithText("First")!!.parent.parent as LinearLayout).isEnabled)
    }

    @Test
    fun addMovieEditMoveRemoveAndDelete() {
        val activity = open()
        val screen = activity.window.decorView
        screen.tap("+ ADD MEDIA")
        pickDialogItem(1)
        // The first pick chooses an entry of the dialog opened by + ADD MEDIA, and the second
        // picks the first entry of the next list; together they add a film with contentId 950.
        pickDialogItem(0)
        val added = db.collection("playlist_items").whereEqualTo("contentType", "film").get().done().documents.map { it.toObject(PlaylistItem::class.java)!! }
            .single { it.itemId != "i1" }
        assertEquals(listOf("pl1", "950", uid), listOf(added.playlistId, added.contentId, added.addedByUid))
        assertEquals(3, screen.texts().count { it == "First" || it == "Second" || it == added.title })

        screen.tap("EDIT")
        // The edit dialog's view is a group whose first child is the title field.
        val fields = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ViewGroup
        (fields.getChildAt(0) as EditText).setText("Long Drive")
        pressDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Long Drive", db.collection("playlists").document("pl1").get().done().getString("title"))
        assertTrue("Long Drive" in screen.texts())

        // The row's more icon: MOVE DOWN renumbers every item of the playlist.
        (screen.viewWithText("First")!!.parent.parent as ViewGroup).getChildAt(2).performClick()
        pickDialogItem(2)
        // i1 moves from 0 to 1 and i2 from 1 to 0; the filter drops the film added above, whose
        // number is not checked here.
        assertEquals(mapOf("i2" to 0L, "i1" to 1L), sortOrders().filterKeys { it == "i1" || it == "i2" })

        (screen.viewWithText("Second")!!.parent.parent as ViewGroup).getChildAt(2).performClick()
        pickDialogItem(0)
        pressDialog(AlertDialog.BUTTON_POSITIVE)
        assertFalse("i2" in sortOrders())

        screen.tap("EDIT")
        pressDialog(AlertDialog.BUTTON_NEGATIVE)
        // The edit dialog's negative button leads to a second dialog, whose positive button
        // deletes the playlist and its items and closes the screen.
        pressDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(sortOrders().isEmpty())
        assertFalse(db.collection("playlists").document("pl1").get().done().exists())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun addsACatalogueSongThatTheCarTreeLists() {
        val screen = open().window.decorView
        screen.tap("+ ADD MEDIA")
        pickDialogItem(0)
        // The catalogue picker fills in asynchronously, so the test waits until the latest dialog
        // carries the picker's title before reading its rows.
        settle { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "ADD MUSIC OR VIDEO FROM MFAH CATALOG" } == true }
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view
        (picker.viewWithText("Lantern Song")!!.parent.parent as ViewGroup).getChildAt(2).performClick()
        TestApp.idle()
        val song = db.collection("playlist_items").whereEqualTo("contentType", "track").get().done().documents.single().toObject(PlaylistItem::class.java)!!
        // A catalogue song is stored as a track, with its number as contentId and its album as
        // albumId.
        assertEquals(listOf("101", 10, uid), listOf(song.contentId, song.albumId, song.addedByUid))
        assertTrue("Lantern Song" in screen.texts())
        // Builds the car library's children of playlist:pl1 on the main dispatcher and polls until
        // the coroutine completes.
        val tree = GlobalScope.async(Dispatchers.Main) { MFAHMediaLibrary(screen.context).children("playlist:pl1").map { it.mediaId } }
        settle { tree.isCompleted }
        // Only the song appears, with a media id of type, album and number joined by colons:
        // track, 10 and 101.
        assertEquals(listOf("track:10:101"), tree.getCompleted())
    }

    @Test
    fun tappingAnotherItemWhileOneResolvesLeavesNoRowDisabled() {
        // Third is a track in album 10, sorted after the two seeded items.
        item("i3", PlaylistItem(sortOrder = 2, albumId = 10, contentId = "101", contentType = "track", title = "Third"))
        val activity = open()
        fun row(title: String) = activity.window.decorView.viewWithText(title)!!.parent.parent as LinearLayout
        row("Third").performClick()
        // The song waits on the catalogue server, so its row is still busy when the film is tapped.
        assertFalse(row("Third").isEnabled)
        row("First").performClick()
        // Resolves finish asynchronously, so the test polls until an activity start is queued.
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        val queue = started.getParcelableArrayListExtra<Bundle>("queue")!!.map { MediaItem.fromBundle(it).mediaId }
        assertEquals("film:950", queue[started.getIntExtra("index", -1)])
        // Both rows must be enabled again, including the song's, whose resolve began before the
        // film's.
        assertTrue(row("Third").isEnabled && row("First").isEnabled)
    }
}
