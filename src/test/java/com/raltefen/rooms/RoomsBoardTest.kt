/*
 * Checks the rooms board against rooms written straight to Firestore: which rooms it lists, how
 * the search box narrows the cards, and that tapping a card opens that room. Cards are found by
 * their non-null view tag, which holds the name, creator and topic joined by spaces. The second
 * test shows that the board finishes during setup when no one is signed in.
 */
package com.raltefen.rooms

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.ListenRoomActivity
import com.raltefen.RoomsActivity
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomsBoardTest {
    /**
     * Writes only these fields, using id as the document id.
     */
    private fun room(id: String, name: String, private: Boolean, discoverable: Boolean) =
        FirebaseFirestore.getInstance().collection("rooms").document(id).set(mapOf(
            "roomName" to name, "creatorName" to "Sam", "roomTopic" to "Late sets", "isPrivate" to private, "isDiscoverable" to discoverable)).done()

    @Test fun boardListsDiscoverableRoomsFiltersByTagAndOpensARoom() {
        TestApp.start()
        signUp("member@example.com")
        // A public room is listed even when it is not discoverable, while a private room is listed
        // only when it is discoverable; "Secret Set" is private and not discoverable.
        room("jazz", "Jazz Night", private = false, discoverable = false)
        room("soul", "Soul Hour", private = true, discoverable = true)
        room("hidden", "Secret Set", private = true, discoverable = false)
        val a = Robolectric.buildActivity(RoomsActivity::class.java).setup().get()
        // The board shows titles in capitals.
        waitUntil { a.texts().contains("JAZZ NIGHT") }
        assertTrue(a.texts().contains("SOUL HOUR"))
        assertFalse(a.texts().contains("SECRET SET"))
        // After this search only the Soul Hour card stays visible; its tag contains both words.
        a.field("Search rooms, topics, or camps...").setText("hour sam")
        val cards = a.findViewById<android.view.View>(android.R.id.content).descendants().filter { it.tag != null }
        assertEquals(listOf("Soul Hour Sam Late sets"), cards.filter { it.visibility == android.view.View.VISIBLE }.map { it.tag })
        cards.first { it.tag == "Soul Hour Sam Late sets" }.performClick()
        val open = started().single()
        assertEquals(ListenRoomActivity::class.java.name, open.component!!.className)
        // The card's intent carries the document id and the stored name.
        assertEquals("soul", open.getStringExtra("roomId"))
        assertEquals("Soul Hour", open.getStringExtra("roomTitle"))
    }

    @Test fun boardClosesWhenSignedOut() {
        TestApp.start()
        FirebaseAuth.getInstance().signOut()
        assertTrue(Robolectric.buildActivity(RoomsActivity::class.java).setup().get().isFinishing)
    }
}
