/*
 * Tests the notifications screen and how its bell setting carries over to push handling. The first
 * test seeds notifications and a friend request for a member, then checks order, filtering and the
 * unread badge. The second picks bells in the picker dialog while no one is signed in. It then
 * sends pushes through FirebaseNotificationService and checks each posted channel's sound, and
 * that switching alerts off posts nothing. The stored choice is read back through
 * MFAHChromeBell.style.
 */
package com.raltefen.hubs

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import com.raltefen.FirebaseNotificationService
import com.raltefen.MFAHChromeBell
import com.raltefen.NotificationsActivity
import com.raltefen.R
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest {
    @Before fun start() = TestApp.start()

    /**
     * The bell is found by its content description, so renaming that description breaks every bell
     * and badge lookup.
     */
    private fun bell(activity: NotificationsActivity) = activity.views().first { it.contentDescription == "Choose notification bell" }

    /** The badge sits beside the bell in its frame. */
    private fun badge(activity: NotificationsActivity) = ((bell(activity).parent as ViewGroup).getChildAt(1) as TextView).text.toString()

    @Test
    fun listsMyNotificationsNewestFirstAndTappingOneMarksItRead() {
        val uid = signUp()
        val db = FirebaseFirestore.getInstance()
        db.collection("notifications").add(mapOf("recipientId" to uid, "title" to "Welcome to MFAH", "message" to "Enjoy", "createdAt" to 1L)).done()
        // Only this notification sets read to false. The first has no read field, and the third
        // belongs to someone else.
        val unread = db.collection("notifications").add(mapOf("recipientId" to uid, "title" to "Show tonight", "message" to "Doors at 8", "read" to false, "createdAt" to 2L)).done()
        db.collection("notifications").add(mapOf("recipientId" to "someone-else", "title" to "Not mine", "read" to false)).done()
        db.collection("friendRequests").add(mapOf("toUserId" to uid, "status" to "pending")).done()
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        waitUntil { "Show tonight" in activity.texts() }
        val shown = activity.texts()
        assertTrue(shown, shown.indexOf("Show tonight") < shown.indexOf("Welcome to MFAH") && "Not mine" !in shown)
        // The badge is expected to read 2 before the tap and 1 once Show tonight is read, so
        // marking one notification read lowers it by exactly one.
        assertEquals("2", badge(activity))

        activity.tap("Show tonight")
        // The test waits on the stored document's read field, not on the screen, before checking
        // the badge.
        waitUntil { unread.get().done().getBoolean("read") == true }
        assertEquals("1", badge(activity))
    }

    @Test
    fun bellPickerSetsTheSoundOfMessageAndNewsPushesOrSilencesThemAndSignedOutMembersAreAskedToSignIn() {
        // The notification permission is granted up front so that posting is not blocked when the
        // pushes below are checked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        assertTrue("Sign in to see your notifications." in activity.texts())
        fun pick(change: (View) -> Unit) {
            bell(activity).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            change(dialog.window!!.decorView)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            TestApp.idle()
        }
        pick { it.descendants().filterIsInstance<RadioButton>().single { radio -> radio.text == "Legacy Star" }.performClick() }
        // Choosing Legacy Star is expected to store style 3.
        assertEquals(3, MFAHChromeBell.style(activity))
        // Confirming the dialog without changing anything keeps the earlier choice of 3 instead of
        // resetting it.
        pick { }
        assertEquals(3, MFAHChromeBell.style(activity))

        // A message push and a news push sound the chosen bell; with alerts off neither is posted.
        val service = Robolectric.buildService(FirebaseNotificationService::class.java).create().get()
        // Sends one private_message push and one data push with only a title and body, so both
        // kinds are expected to use the chosen bell.
        fun push() = listOf(mapOf("type" to "private_message", "senderId" to "bob", "title" to "Bob", "body" to "Hi"), mapOf("title" to "Storm", "body" to "Road closed"))
            .forEach { service.onMessageReceived(RemoteMessage.Builder("x").setData(it).build()) }
        val manager = activity.getSystemService(NotificationManager::class.java)
        push()
        val legacy = Uri.parse("android.resource://com.raltefen/${R.raw.mfah_bell_legacy}")
        // Each posted notification is mapped through its channelId to that channel's sound, which
        // must be the legacy raw resource both times.
        assertEquals(listOf(legacy, legacy), shadowOf(manager).allNotifications.map { manager.getNotificationChannel(it.channelId).sound })
        // cancelAll empties the posted list, so the count after alerts are switched off starts
        // from zero.
        manager.cancelAll()
        pick { it.descendants().filterIsInstance<Switch>().single().isChecked = false }
        push()
        assertEquals(0, shadowOf(manager).allNotifications.size)
        // Switching alerts off silences both pushes but leaves the chosen bell style unchanged.
        assertEquals(3, MFAHChromeBell.style(activity))
    }
}
