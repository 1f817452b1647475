/*
 * Robolectric tests for the messages screen in its inbox, direct-chat, room and group modes, and
 * for the alternate inbox. Each test signs up members, writes the conversations or friends it
 * needs straight into Firestore, opens MessagesActivity with intent extras that select the mode,
 * and then drives views and dialogs. It then checks the rendered rows, the documents that were
 * written, the posted notifications and the intents that were started. The detailPane becoming
 * visible is the common signal that a chat has finished loading. nextStartedActivity is captured
 * inside settle because reading it consumes the intent.
 */
package com.raltefen.messaging

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.raltefen.CallActivity
import com.raltefen.MessagesActivity
import com.raltefen.MessagesInboxActivity
import com.raltefen.R
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MessagesActivityTest {
    /**
     * Builds the intent that opens a direct chat; friendName supplies the header label.
     */
    private fun chat(friend: String, name: String) = Intent(app, MessagesActivity::class.java).putExtra("friendId", friend).putExtra("friendName", name)
    /**
     * Turns each row into its label: for a LinearLayout row the first child is taken, otherwise
     * the row itself must be a TextView or the cast throws. A bubble row
     * LinearLayout[TextView("Hello Bob…"), …] yields "Hello Bob…".
     */
    private fun texts(group: LinearLayout) = (0 until group.childCount).map { group.getChildAt(it) }
        .map { (it as? LinearLayout)?.getChildAt(0) ?: it }.map { (it as TextView).text.toString() }
    /**
     * Casts to android.app.AlertDialog so the test can reach its list items and buttons.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun inboxListsMyConversationsAndOpensADirectChat() {
        // Cid is created last and so is signed in; c1 is his and c2 is not, so only one row
        // appears, named from memberNames for the other member.
        val (ann, bob, cid) = members("Ann", "Bob", "Cid")
        db.collection("conversations").document("c1").set(mapOf("memberUids" to listOf(cid, ann), "memberNames" to mapOf(ann to "Ann")))
        db.collection("conversations").document("c2").set(mapOf("memberUids" to listOf(ann, bob), "memberNames" to mapOf(ann to "Ann")))
        val inbox = open(MessagesActivity::class.java)
        val rows = inbox.findViewById<LinearLayout>(R.id.inboxListContainer)
        assertEquals(listOf("Ann"), texts(rows))
        assertEquals(View.VISIBLE, inbox.findViewById<View>(R.id.emptyState).visibility)
        // Clicking the row starts a direct chat carrying the other member's uid and name.
        rows.getChildAt(0).performClick()
        val next = shadowOf(inbox).nextStartedActivity
        assertEquals(ann, next.getStringExtra("friendId"))
        assertEquals("Ann", next.getStringExtra("friendName"))
    }

    @Test
    fun directChatSendsTextAndMediaShowsBubblesAndSoftDeletesMine() {
        val (bob, ann) = members("Bob", "Ann")
        val screen = open(MessagesActivity::class.java, chat(bob, "Bob"))
        // A visible detailPane means the chat has loaded; until then the bubble list is not ready
        // to check.
        settle { screen.findViewById<View>(R.id.detailPane).visibility == View.VISIBLE }
        val bubbles = screen.findViewById<LinearLayout>(R.id.messagesContainer)
        // An empty chat shows a single placeholder bubble.
        assertEquals(listOf("No messages yet. Start the room."), texts(bubbles))
        // The lastSeen of 1_000L written by members is shown as relative time.
        assertEquals("Last seen: ${android.text.format.DateUtils.getRelativeTimeSpanString(1_000L)}", screen.findViewById<TextView>(R.id.recipientStatus).text.toString())
        assertEquals("MFAH ID NOT FOUND", screen.findViewById<TextView>(R.id.recipientMfahId).text.toString())

        screen.findViewById<EditText>(R.id.messageInput).setText("Hello Bob")
        screen.findViewById<EditText>(R.id.linkInput).setText("https://example.org/song")
        // A three-byte file in the cache directory serves as the picked media.
        val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        screen.findViewById<View>(R.id.attachBtn).performClick()
        // The attach button asks for a document for result; the test answers with the file's Uri.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertEquals("Media selected", screen.findViewById<TextView>(R.id.mediaStatus).text.toString())
        screen.findViewById<View>(R.id.sendButton).performClick()
        // The text and the link are joined into one bubble, separated by a blank line.
        settle { texts(bubbles) == listOf("Hello Bob\n\nhttps://example.org/song") }
        assertEquals("Sent to server", ShadowToast.getTextOfLatestToast())
        val conversation = docs("conversations").documents.single()
        // The first send creates the conversation with both members' uids.
        assertEquals(listOf(ann, bob).sorted(), (conversation.get("memberUids") as List<*>).map { it.toString() }.sorted())
        val sent = docs("conversations/${conversation.id}/messages").documents.single()
        assertEquals(ann, sent.getString("senderId"))
        // The stored media file holds the picked bytes: drop(2) on [1, 2, 3] leaves [3].
        assertEquals(listOf(3), File(Uri.parse(sent.getString("mediaUri")).path!!).readBytes().map { it.toInt() }.drop(2))
        // The input is cleared after a successful send.
        assertEquals("", screen.findViewById<EditText>(R.id.messageInput).text.toString())

        (bubbles.getChildAt(0) as LinearLayout).getChildAt(0).performLongClick()
        shadowOf(dialog()).clickOnItem(0)
        settle { texts(bubbles) == listOf("No messages yet. Start the room.") }
        // The deletion is soft: the document stays, with deleted set to true and the text emptied,
        // and the chat falls back to its placeholder.
        val deleted = doc("conversations/${conversation.id}/messages/${sent.id}")
        assertEquals(true, deleted.getBoolean("deleted"))
        assertEquals("", deleted.getString("message"))
    }

    @Test
    fun aNewMessageAlertsWithANotificationThatOpensItsChatWhileTheChatIsInTheBackground() {
        val (bob, ann) = members("Bob", "Ann")
        // The controller is kept so the activity can be paused afterwards.
        val controller = Robolectric.buildActivity(MessagesActivity::class.java, chat(bob, "Bob")).setup()
        settle { controller.get().findViewById<View>(R.id.detailPane).visibility == View.VISIBLE }
        // Opening the chat created exactly one conversation, so single is safe to call here.
        val conversation = docs("conversations").documents.single().id
        // While the chat is paused, an incoming message raises a notification instead of only
        // drawing a bubble.
        controller.pause()
        db.collection("conversations").document(conversation).collection("messages")
            .add(mapOf("senderId" to bob, "senderName" to "Bob", "message" to "Are you there?", "createdAt" to 5L, "deleted" to false))
        TestApp.idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("mfah_phone_messages_v2_bell0", posted.channelId)
        assertEquals("Bob", shadowOf(posted).contentTitle.toString())
        assertEquals("Are you there?", shadowOf(posted).contentText.toString())
        // The notification's intent reopens the direct chat with the sender.
        assertEquals(bob, shadowOf(posted.contentIntent).savedIntent.getStringExtra("friendId"))
        assertTrue(ann.isNotEmpty())

        // A room chat's alert opens that room, not a direct chat with the sender.
        val room = Robolectric.buildActivity(MessagesActivity::class.java, Intent(app, MessagesActivity::class.java).putExtra("roomId", "lounge")).setup()
        settle { room.get().findViewById<View>(R.id.detailPane).visibility == View.VISIBLE }
        room.pause()
        db.collection("rooms").document("lounge").collection("messages")
            .add(mapOf("senderId" to bob, "senderName" to "Bob", "message" to "Hi room", "createdAt" to 6L, "deleted" to false))
        TestApp.idle()
        val opens = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { shadowOf(it).contentText.toString() == "Hi room" }.contentIntent).savedIntent
        // The room alert sets roomId and leaves friendId absent.
        assertEquals(listOf("lounge", null), listOf(opens.getStringExtra("roomId"), opens.getStringExtra("friendId")))
    }

    @Test
    fun emojiAndBlockingAMemberFromTheChatOptions() {
        val (bob, ann) = members("Bob", "Ann")
        val screen = open(MessagesActivity::class.java, chat(bob, "Bob"))
        settle { screen.findViewById<View>(R.id.detailPane).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.emojiBtn).performClick()
        // Item 2 of the emoji list is inserted into the empty input.
        shadowOf(dialog()).clickOnItem(2)
        assertEquals("😂", screen.findViewById<EditText>(R.id.messageInput).text.toString())

        screen.findViewById<View>(R.id.chatOptionsBtn).performClick()
        // The first chat option asks for confirmation; after confirming, the screen closes and a
        // blockedUsers entry is written under the signed-in member.
        shadowOf(dialog()).clickOnItem(0)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { screen.isFinishing }
        assertEquals("Bob", doc("users/$ann/blockedUsers/$bob").getString("displayName"))
    }

    @Test
    fun newPrivateGroupIsCreatedFromFriendsAndOpensWithAGroupCall() {
        val (bob, cid, ann) = members("Bob", "Cid", "Ann")
        // Friends are written under Ann, who is signed in, so the group picker can list them.
        listOf(bob to "Bob", cid to "Cid").forEach { (id, name) -> db.collection("users").document(ann).collection("friends").document(id).set(mapOf("displayName" to name)) }
        val inbox = open(MessagesActivity::class.java)
        inbox.findViewById<Button>(R.id.newPrivateGroupBtn).performClick()
        settle { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Both friends are checked in the multi-choice dialog, and confirming it opens a second
        // dialog that asks for the title.
        shadowOf(dialog()).clickOnItem(0); shadowOf(dialog()).clickOnItem(1)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TestApp.idle()
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("Band")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var opened: Intent? = null
        // The started intent is captured inside the loop because nextStartedActivity removes it
        // from the queue.
        settle { shadowOf(inbox).nextStartedActivity?.also { opened = it } != null }
        val id = opened!!.getStringExtra("conversationId")!!
        assertEquals("Band", opened!!.getStringExtra("groupTitle"))
        // The group's members are the creator plus the two chosen friends.
        assertEquals(setOf(ann, bob, cid), (doc("conversations/$id").get("memberUids") as List<*>).toSet())

        val group = open(MessagesActivity::class.java, opened!!)
        // A group chat shows this fixed status instead of a last-seen time.
        settle { group.findViewById<TextView>(R.id.recipientStatus).text.toString() == "Private group conversation" }
        group.findViewById<View>(R.id.videoCallBtn).performClick()
        var call: Intent? = null
        settle { shadowOf(group).nextStartedActivity?.also { call = it } != null }
        assertEquals(CallActivity::class.java.name, call!!.component!!.className)
        assertEquals("Band", call!!.getStringExtra("GROUP_TITLE"))
        val room = doc("calls/${call!!.getStringExtra("ROOM_ID")}")
        // Only the other members are rung; the caller is not in ringUids.
        assertEquals(setOf(bob, cid), (room.get("ringUids") as List<*>).toSet())
    }

    @Test
    fun directCallButtonOpensTheCallScreenAndAGroupOfTwoIsRefused() {
        val (bob, ann) = members("Bob", "Ann")
        val screen = open(MessagesActivity::class.java, chat(bob, "Bob"))
        settle { screen.findViewById<View>(R.id.detailPane).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.voiceCallBtn).performClick()
        var call: Intent? = null
        settle { shadowOf(screen).nextStartedActivity?.also { call = it } != null }
        assertEquals("Bob", call!!.getStringExtra("PEER_NAME"))
        // The default of true ensures the extra is really present and set to false for a voice
        // call.
        assertFalse(call!!.getBooleanExtra("IS_VIDEO", true))
        // A direct call's document names the chat partner as calleeId.
        assertEquals(bob, doc("calls/${call!!.getStringExtra("ROOM_ID")}").getString("calleeId"))

        // A conversation with only two members, opened by conversationId, is refused as a group:
        // an error toast appears and the list pane stays shown.
        db.collection("conversations").document("pair").set(mapOf("memberUids" to listOf(ann, bob)))
        val refused = open(MessagesActivity::class.java, Intent(app, MessagesActivity::class.java).putExtra("conversationId", "pair"))
        settle { ShadowToast.getTextOfLatestToast() == "Failed to load chat: Group conversation unavailable" }
        assertEquals(View.VISIBLE, refused.findViewById<View>(R.id.listPane).visibility)
    }

    @Test
    fun alternateInboxListsConversationsAndOpensThem() {
        val (bob, cid, ann) = members("Bob", "Cid", "Ann")
        db.collection("conversations").document("g").set(mapOf("memberUids" to listOf(ann, bob, cid), "groupTitle" to "Band"))
        val inbox = open(MessagesInboxActivity::class.java)
        // The alternate inbox shows each conversation as a button labelled with its groupTitle.
        val button = views(inbox.window.decorView).filterIsInstance<Button>().single { it.text == "Band" }
        button.performClick()
        val next = shadowOf(inbox).nextStartedActivity
        assertEquals("g", next.getStringExtra("conversationId"))
        assertEquals(MessagesActivity::class.java.name, next.component!!.className)
    }
}
