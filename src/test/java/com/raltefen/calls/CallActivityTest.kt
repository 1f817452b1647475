package com.raltefen.calls

import android.view.View
import com.raltefen.CallActivity
import com.raltefen.CallForegroundService
import com.raltefen.CallRepository
import com.raltefen.R
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    @After
    fun tearDown() = closeScreens()

    @Test
    fun outgoingVideoCallRingsConnectsToTheCalleeAndHangsUp() {
        val (_, bob) = setUpDevice("ann", "bob")
        signIn("ann")
        org.robolectric.shadows.ShadowLog.stream = System.out
        val room = call { CallRepository().createCall(bob, true) }
        val screen = launch(CallActivity::class.java, callIntent(room, caller = true, video = true))
        settle { text(screen.window.decorView, R.id.callStatusText) == "Calling..." && doc("calls/$room/sdp/OFFER").exists() }
        assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("DIALING", doc("calls/$room").getString("status"))

        signIn("bob")
        val callee = RemotePeer(room, caller = false, video = true)
        CallRepository().updateCallStatus(room, "ACTIVE")
        callee.answer()
        val root = screen.window.decorView
        settle { text(root, R.id.callStatusText) == "Connected" && callee.ice == PeerConnection.IceConnectionState.CONNECTED }
        settle { text(root, R.id.routeText) == "MFAH internet call (not carrier/PSTN) · Direct peer-to-peer" }
        assertEquals("00:00", text(root, R.id.callTimerText))
        assertTrue(text(root, R.id.networkText).startsWith("Network: "))

        signIn("ann")
        root.findViewById<View>(R.id.endCallBtn).performClick()
        settle { doc("calls/$room").getString("status") == "ENDED" }
        assertTrue(screen.isFinishing)
    }

    @Test
    fun incomingCallRingsAndIsAnsweredOnTheRingOverlay() {
        val (_, bob) = setUpDevice("ann", "bob")
        signIn("ann")
        val room = call { CallRepository().createCall(bob, false) }
        val caller = RemotePeer(room, caller = true, video = false)
        caller.offer()
        signIn("bob")
        val screen = launch(CallActivity::class.java, callIntent(room, caller = false, video = false, accepted = false))
        val root = screen.window.decorView
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.incomingPanel).visibility)
        assertEquals("Peer\nIncoming voice call", text(root, R.id.callTitleText))
        TestApp.idle()
        assertTrue(texts(root).contains("INCOMING VOICE CALL"))

        assertTrue(clickLabelled(root, "Answer"))
        settle { text(root, R.id.callStatusText) == "Connected" && caller.ice == PeerConnection.IceConnectionState.CONNECTED }
        assertEquals(listOf(ann(room), bob), doc("calls/$room").get("joinedUids"))

        signIn("ann")
        CallRepository().updateCallStatus(room, "ENDED")
        settle { screen.isFinishing }
    }

    @Test
    fun unansweredCallBecomesMissedAfter45Seconds() {
        val (_, bob) = setUpDevice("ann", "bob")
        signIn("ann")
        val room = call { CallRepository().createCall(bob, false) }
        val screen = launch(CallActivity::class.java, callIntent(room, caller = true, video = false))
        settle { text(screen.window.decorView, R.id.callStatusText) == "Calling..." }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        settle { screen.isFinishing }
        assertEquals("MISSED", doc("calls/$room").getString("status"))
    }

    private fun ann(room: String) = doc("calls/$room").getString("callerId")
}
