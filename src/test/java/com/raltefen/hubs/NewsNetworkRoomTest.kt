/*
 * Seeds one news item and one deleted room message. It then checks that the news room shows the
 * item with its category and a LIVE tag and hides the deleted message. Finally it posts a comment
 * that must land in rooms/mfah_room/messages under the signed-in member's uid.
 */
package com.raltefen.hubs

import android.widget.EditText
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.NewsNetworkRoomActivity
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewsNetworkRoomTest {
    @Test
    fun showsTheLiveFeedAndPostsToTheRoomChat() {
        TestApp.start()
        val db = FirebaseFirestore.getInstance()
        db.collection("news_live_feed").add(mapOf("title" to "Markets rally", "category" to "Business", "body" to "Stocks up", "updatedAt" to 5L)).done()
        db.collection("rooms").document("mfah_room").collection("messages").add(mapOf("message" to "hidden", "senderName" to "Mod", "createdAt" to 1L, "deleted" to true)).done()
        val uid = signUp()
        val activity = Robolectric.buildActivity(NewsNetworkRoomActivity::class.java).setup().get()
        waitUntil { "Markets rally" in activity.texts() }
        assertTrue(activity.texts(), "Business • LIVE" in activity.texts() && "hidden" !in activity.texts())

        // The surrounding spaces check that the comment is trimmed, both in the text shown and in
        // the stored message field.
        activity.views().filterIsInstance<EditText>().single().setText("  Great news  ")
        activity.tap("POST COMMENT")
        waitUntil { "MFAH Member:\nGreat news" in activity.texts() }
        // The seeded message has deleted true, so filtering on deleted false leaves only the new
        // post, which single() requires.
        val posted = db.collection("rooms").document("mfah_room").collection("messages").whereEqualTo("deleted", false).get().done().documents.single()
        assertEquals(listOf("Great news", uid), listOf(posted.getString("message"), posted.getString("senderId")))
    }
}
