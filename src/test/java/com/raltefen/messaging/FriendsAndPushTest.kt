/*
 * Robolectric tests for the friends hub, media sharing, device registration and the
 * push-notification service. Each test signs up members with the shared helpers, types into and
 * clicks real views, waits with settle for results that arrive asynchronously, and then checks
 * Firestore documents, toasts, dialogs, posted notifications or started intents. The member
 * created last is the one signed in, so the order of names decides who acts. A later signIn
 * switches the acting member, as the first test does to let the request's recipient accept it.
 */
package com.raltefen.messaging

import android.app.NotificationManager
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.raltefen.FirebaseNotificationService
import com.raltefen.FriendsHubActivity
import com.raltefen.MFAHAwsDeviceRegistration
import com.raltefen.MessagesActivity
import com.raltefen.R
import com.raltefen.SharedMediaActivity
import com.raltefen.TestApp
import com.raltefen.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FriendsAndPushTest {
    /**
     * Flattens the whole tree under root with views and keeps only Buttons, so a button can be
     * found by its label however deeply it is nested.
     */
    private fun buttons(root: android.view.View) = views(root).filterIsInstance<Button>()
    /**
     * Reads every notification posted so far through the shadowed NotificationManager; the list
     * grows during a test, so later checks pick by channel instead of calling single on the whole
     * list.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun friendRequestToAMemberFoundByNameIsAcceptedAndSharedMediaShowsInTheHub() {
        // Names map to uids in order, so ann is the third uid and the signed-in member; Bobby
        // exists so that the search "bo" has two matches to choose between.
        val (bob, _, ann) = members("Bob", "Bobby", "Ann")
        val hub = open(FriendsHubActivity::class.java)
        fun search(text: String) { hub.findViewById<EditText>(R.id.friendUidInput).setText(text); hub.findViewById<Button>(R.id.sendFriendRequestButton).performClick() }
        // One character is below the two-character minimum, so the screen answers with a toast and
        // runs no search.
        search("b")
        settle { ShadowToast.getTextOfLatestToast() == "Search must contain 2 to 80 characters" }
        // Ann is signed in, and this toast shows that her own profile is not offered as a match.
        search("an")
        settle { ShadowToast.getTextOfLatestToast() == "No members found" }
        search("bo")
        settle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The results are compared after sorting because their order is not asserted, but the
        // click uses the index in the unsorted list so it hits the row labelled Bob.
        val found = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() }
        assertEquals(listOf("Bob", "Bobby"), found.sorted())
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(found.indexOf("Bob"))
        settle { ShadowToast.getTextOfLatestToast() == "Friend request sent" }
        // The request is stored with status PENDING until the recipient acts on it.
        assertEquals("PENDING", docs("friendRequests").documents.single { it.getString("toUserId") == bob }.getString("status"))

        // The friendId extra makes Bob the preselected destination of the share.
        val share = open(SharedMediaActivity::class.java, Intent(app, SharedMediaActivity::class.java).putExtra("friendId", bob))
        // Fields are found by position: the first EditText is the title and the third is the link,
        // so this depends on the layout's field order.
        views(share.window.decorView).filterIsInstance<EditText>().first().setText("New single")
        views(share.window.decorView).filterIsInstance<EditText>()[2].setText("https://example.org/single")
        buttons(share.window.decorView).single { it.text == "SHARE TO SELECTED DESTINATION" }.performClick()
        // The screen finishing is the only sign the test waits for that the share completed.
        settle { share.isFinishing }

        // Switching to Bob makes him the recipient who sees the pending request.
        signIn("Bob")
        val bobsHub = open(FriendsHubActivity::class.java)
        settle { buttons(bobsHub.findViewById(R.id.pendingRequestsContainer)).any { it.text == "ACCEPT" } }
        buttons(bobsHub.findViewById(R.id.pendingRequestsContainer)).single { it.text == "ACCEPT" }.performClick()
        // Once the request is accepted, the sender appears in Bob's friends list under her display
        // name.
        settle { buttons(bobsHub.findViewById(R.id.friendsListContainer)).any { it.text == "Ann" } }
        assertEquals("ACCEPTED", docs("friendRequests").documents.single().getString("status"))
        // Accepting also writes Bob into Ann's friends subcollection, so the friendship is
        // recorded on both sides.
        assertEquals("Bob", doc("users/$ann/friends/$bob").getString("displayName"))
        // The media shared before acceptance now shows in Bob's list, labelled as the title
        // followed by the sender's name.
        assertEquals("New single — from Ann", buttons(bobsHub.findViewById(R.id.sharedWithMeContainer)).single().text.toString())
        buttons(bobsHub.findViewById(R.id.friendsListContainer)).single { it.text == "Ann" }.performClick()
        // Tapping a friend starts an activity that carries that friend's uid as friendId.
        assertEquals(ann, shadowOf(bobsHub).nextStartedActivity.getStringExtra("friendId"))
    }

    @Test
    fun sharingToARoomPicksItByItsRoomName() {
        members("Ann")
        // The room is written directly and idled so it exists before the share screen loads its
        // rooms.
        db.collection("rooms").document("jazz").set(mapOf("roomName" to "Late Jazz")); TestApp.idle()
        val share = open(SharedMediaActivity::class.java)
        views(share.window.decorView).filterIsInstance<EditText>().first().setText("Tonight")
        buttons(share.window.decorView).single { it.text == "CHOOSE ROOM" }.performClick()
        settle { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null }
        // Item 0 is the only room the picker can offer.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // single throws unless a button now shows the room's roomName, not its document id.
        buttons(share.window.decorView).single { it.text == "Late Jazz" }
        buttons(share.window.decorView).single { it.text == "SHARE TO SELECTED DESTINATION" }.performClick()
        settle { share.isFinishing }
        // The message is stored under the chosen room with the typed title.
        assertEquals("Tonight", docs("rooms/jazz/messages").documents.single().getString("title"))
    }

    @Test
    fun theDeviceRegistersItsMessagingTokenForTheSignedInMemberOnly() {
        members("Ann")
        // call runs the suspend registration to completion; it returns true while a member is
        // signed in and false after sign-out.
        assertTrue(call { MFAHAwsDeviceRegistration.registerCurrentDevice() })
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
        assertEquals(false, call { MFAHAwsDeviceRegistration.registerCurrentDevice() })
    }

    @Test
    fun pushMessagesBecomeChatNewsAndCallNotificationsAndANewTokenIsSaved() {
        val (bob, ann) = members("Bob", "Ann")
        // The service is built directly, so onMessageReceived can be called with hand-made
        // payloads.
        val service = Robolectric.buildService(FirebaseNotificationService::class.java).create().get()
        // A group_message payload produces a notification titled with groupTitle, whose text is
        // "sender: body" and whose intent opens that conversation.
        service.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("type" to "group_message", "conversationId" to "g1", "groupTitle" to "Band", "title" to "Bob", "body" to "Hi all")).build())
        val chat = notifications().single()
        assertEquals("Band", shadowOf(chat).contentTitle.toString())
        assertEquals("Bob: Hi all", shadowOf(chat).contentText.toString())
        val open = shadowOf(chat.contentIntent).savedIntent
        assertEquals(MessagesActivity::class.java.name, open.component!!.className)
        assertEquals("g1", open.getStringExtra("conversationId"))

        // A payload with no type but an articleUrl goes to its own channel, and its intent opens
        // WebViewActivity.
        service.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("title" to "Storm", "body" to "Road closed", "articleUrl" to "https://news.example/1")).build())
        val news = notifications().single { it.channelId == "mfah_push_channel_bell0" }
        assertEquals(WebViewActivity::class.java.name, shadowOf(news.contentIntent).savedIntent.component!!.className)

        // A payload carrying callRoomId is posted on the calls channel.
        service.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("callRoomId" to "r1", "callerName" to "Bob", "isVideo" to "true")).build())
        assertTrue(notifications().any { it.channelId == "mfah_calls_channel_v2" })

        // What androidx.startup does on a device (the merged manifest here carries no WorkManagerInitializer).
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        // A new token is saved on the signed-in member's user document, and unique registration
        // work is queued.
        service.onNewToken("device-token-1")
        settle { doc("users/$ann").getString("fcmToken") == "device-token-1" }
        settle { WorkManager.getInstance(app).getWorkInfosForUniqueWork("mfah_aws_device_registration").get().isNotEmpty() }
        assertTrue(bob.isNotEmpty())
    }
}
