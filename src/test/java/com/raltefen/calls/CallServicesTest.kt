/*
 * Covers the call pieces around the screen: the incoming-call notification and its decline action,
 * private group calls and their membership check, and microphone rules in a listening room. It
 * also covers the phone bridge, the foreground service's room bookkeeping and the debug-only demo
 * lab. Tests build on CallTesting's helpers, so each starts with setUpDevice and uses signIn to
 * act as a given member. Group conversations and rooms are written straight into Firestore as
 * fixtures. Outcomes are read from the calls documents, from the shadow NotificationManager, and
 * from Robolectric's records of started services and activities.
 */
package com.raltefen.calls

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.View
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.CallActivity
import com.raltefen.CallDemoActivity
import com.raltefen.CallDemoLabActivity
import com.raltefen.CallForegroundService
import com.raltefen.CallRepository
import com.raltefen.MessagesInboxActivity
import com.raltefen.CallNotificationHelper
import com.raltefen.R
import com.raltefen.TestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallServicesTest {
    @After
    fun tearDown() = closeScreens()

    /**
     * A getter, so every read fetches the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun incomingCallNotificationDeclinesTheCallFromItsButton() {
        val (_, bob) = setUpDevice("ann", "bob")
        signIn("ann")
        val room = call { CallRepository().createCall(bob, true) }
        signIn("bob")
        // Posts the ring notification directly rather than through a watcher; the name Ann comes
        // from the argument, not from Firestore.
        CallNotificationHelper.showIncomingCallNotification(app, room, "Ann", true)
        // single fails unless exactly one notification is posted.
        val ring = notifications.allNotifications.single()
        assertEquals(Notification.CATEGORY_CALL, ring.category)
        assertEquals("Call from Ann", ring.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The decline action is stored as a PendingIntent in the notification extras; sending it
        // runs the same path as tapping Decline.
        @Suppress("DEPRECATION")
        (ring.extras.getParcelable<PendingIntent>(Notification.EXTRA_DECLINE_INTENT))!!.send()
        // Declining must write DECLINED and also cancel the ring notification.
        settle { doc("calls/$room").getString("status") == "DECLINED" }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun groupVideoCallTurnsTheCameraOnShowsMembersJoiningAndEndsWhenTheLastLeaves() {
        // Only ann and bob are conversation members; eve is signed up only to try joining without
        // an invitation.
        val (ann, bob, _) = setUpDevice("ann", "bob", "eve")
        // The conversation c1 is the fixture createPrivateGroupCall is given; its memberUids
        // decide who may join.
        FirebaseFirestore.getInstance().collection("conversations").document("c1")
            .set(mapOf("memberUids" to listOf(ann, bob), "groupTitle" to "Friends"))
        signIn("ann")
        val room = call { CallRepository().createPrivateGroupCall("c1", true) }
        val screen = launch(CallActivity::class.java, callIntent(room, caller = true, video = true, group = true))
        val root = screen.window.decorView
        // With only the creator joined, the screen waits for others.
        settle { text(root, R.id.callStatusText) == "Waiting for others to join..." }
        // A private group is no listening room: its camera, off at the start, turns on like its microphone.
        root.findViewById<View>(R.id.toggleVideoBtn).performClick()
        // track is nullable, so comparing with true also fails when the video has not started.
        assertEquals(true, screen.track("videoTrack")?.enabled())

        signIn("eve")
        // eve is not in memberUids, so joining throws; runCatching captures the exception to check
        // its message.
        assertEquals("You were not invited to this call", runCatching { call { CallRepository().joinGroupCall(room) } }.exceptionOrNull()?.message)
        signIn("bob")
        call { CallRepository().joinGroupCall(room) }
        signIn("ann")
        // Seen from ann's screen, the participant count rises to two once bob's join arrives.
        settle { text(root, R.id.callStatusText) == "In call - 2 participants" }

        // The creator leaving does not end a group call: only their uid is removed, which leaves
        // bob.
        root.findViewById<View>(R.id.endCallBtn).performClick()
        settle { doc("calls/$room").get("joinedUids") == listOf(bob) }
        signIn("bob")
        CallRepository().leaveGroupCall(room)
        // The last member leaving ends the call.
        settle { doc("calls/$room").getString("status") == "ENDED" }
    }

    @Test
    fun inAListeningRoomsCallOnlyAMemberOnStageMayUnmute() {
        val (ann, bob) = setUpDevice("ann", "bob")
        val db = FirebaseFirestore.getInstance()
        db.collection("conversations").document("c1").set(mapOf("memberUids" to listOf(ann, bob), "groupTitle" to "Friends"))
        // The rooms document lr1, created by ann, is the listening room passed to the screen
        // through ROOM_GROUP_ID.
        db.collection("rooms").document("lr1").set(mapOf("creatorId" to ann))
        signIn("ann")
        val room = call { CallRepository().createPrivateGroupCall("c1", false) }
        signIn("bob")
        val screen = launch(CallActivity::class.java, callIntent(room, caller = false, video = false, group = true).putExtra("ROOM_GROUP_ID", "lr1"))
        // Null until the media start, hence the settle before the first click.
        val microphone = { screen.track("audioTrack")?.enabled() }
        settle { microphone() != null }
        // With no speaker state, bob is not on stage, so unmuting is refused with a toast and the
        // track stays off.
        screen.findViewById<View>(R.id.toggleMicBtn).performClick()
        assertEquals("Microphone restricted. Ask the host to bring you on stage.", ShadowToast.getTextOfLatestToast())
        assertEquals(false, microphone())
        // A speakerStates entry with role speaker puts bob on stage; idle lets the screen's
        // listener see it before the next click.
        db.collection("rooms").document("lr1").collection("speakerStates").document(bob).set(mapOf("role" to "speaker", "selfMuted" to false))
        TestApp.idle()
        screen.findViewById<View>(R.id.toggleMicBtn).performClick()
        assertEquals(true, microphone())
    }

    @Test
    fun phoneBridgeOpensADialingRoomForAFullNumberOnly() {
        setUpDevice("ann")
        // A formatted ten-digit number opens a DIALING call whose calleeId is a pstn:-prefixed
        // form of the digits and whose isVideo is stored false.
        val room = call { CallRepository().initiateTelnyxBridge("(816) 555-0101", true) }
        assertEquals(listOf("DIALING", "pstn:+18165550101", false), doc("calls/$room").let { listOf(it.getString("status"), it.getString("calleeId"), it.getBoolean("isVideo")) })
        // Three digits are refused with a message rather than opening a call.
        assertEquals("Enter a full phone number.", runCatching { call { CallRepository().initiateTelnyxBridge("555", false) } }.exceptionOrNull()?.message)
    }

    @Test
    fun foregroundServiceKeepsOneNotificationUntilTheLastRoomIsRemoved() {
        TestApp.start()
        // The service is created directly rather than by a screen, so its commands are sent by
        // hand with increasing start ids.
        val service = Robolectric.buildService(CallForegroundService::class.java).create().get()
        // Two rooms registered: the notification takes the plural title and counts them in its
        // text.
        service.onStartCommand(Intent().putExtra("ROOM_ID", "r1").putExtra("IS_VIDEO", true), 0, 1)
        service.onStartCommand(Intent().putExtra("ROOM_ID", "r2"), 0, 2)
        val shadow = shadowOf(service)
        assertEquals("MFAH calls in progress", shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("2 calls registered", shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        // ACTION_REMOVE drops one room; with one left, the title turns singular.
        service.onStartCommand(Intent(CallForegroundService.ACTION_REMOVE).putExtra("ROOM_ID", "r1"), 0, 3)
        assertEquals("MFAH call in progress", shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        service.onStartCommand(Intent(CallForegroundService.ACTION_REMOVE).putExtra("ROOM_ID", "r2"), 0, 4)
        // Removing the last room makes the service stop itself.
        assertTrue(shadow.isStoppedBySelf)
    }

    @Test
    fun demoLabOpensOnlyInDebugBuildsAndRunsTheLocalCallScreens() {
        setUpDevice("ann")
        val inbox = Intent(app, MessagesInboxActivity::class.java)
        // Without the debuggable flag, the inbox shows no lab button.
        assertTrue("CALL DEMO LAB (DEBUG)" !in texts(launch(MessagesInboxActivity::class.java, inbox).window.decorView))
        // Setting FLAG_DEBUGGABLE on the application info makes the next inbox show it.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val opener = launch(MessagesInboxActivity::class.java, inbox)
        clickText(opener.window.decorView, "CALL DEMO LAB (DEBUG)")
        // Robolectric only records started activities, so the lab is launched by hand from the
        // intent the inbox recorded.
        val lab = launch(CallDemoLabActivity::class.java, shadowOf(opener).nextStartedActivity)
        clickText(lab.window.decorView, "INCOMING VIDEO")
        val demo = launch(CallDemoActivity::class.java, shadowOf(lab).nextStartedActivity).window.decorView
        assertEquals(View.VISIBLE, demo.findViewById<View>(R.id.incomingPanel).visibility)
        // The demo accepts locally: status and timer change without any call document.
        demo.findViewById<View>(R.id.acceptCallBtn).performClick()
        assertEquals("Demo call in progress", text(demo, R.id.callStatusText))
        assertEquals("00:00", text(demo, R.id.callTimerText))

        // The voice notification from the lab is the only notification this test posts.
        clickText(lab.window.decorView, "NOTIFY VOICE")
        assertEquals("Call from MFAH Test User - local preview", notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /**
     * Searches depth first for a Button whose text equals label and clicks it; the !! fails the
     * test when none matches. Unlike clickLabelled, it matches visible text, not content
     * description.
     */
    private fun clickText(root: View, label: String) {
        fun find(v: View): View? = if (v is android.widget.Button && v.text.toString() == label) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(root)!!.performClick()
    }
}
