/*
 * Drives the call screen end to end under Robolectric. Each test signs members up with setUpDevice
 * and uses signIn to act as one side or the other. It creates the call through CallRepository,
 * opens CallActivity with callIntent, and uses settle to wait until Firestore documents and
 * on-screen text agree. A RemotePeer plays the other device over the same signalling documents, so
 * SDP and ICE really flow between two WebRTC peer connections. Results are read from the
 * calls/<room> document and its sdp subcollection, and tearDown destroys each launched screen so
 * no call outlives its test.
 */
package com.raltefen.calls

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.view.View
import com.raltefen.CallActivity
import com.raltefen.CallForegroundService
import com.raltefen.CallRepository
import com.raltefen.R
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    /**
     * Runs after each test, whether it passed or failed, so calls left open by one test cannot
     * reach the next.
     */
    @After
    fun tearDown() = closeScreens()

    @Test
    fun outgoingVideoCallRingsConnectsToTheCalleeAndHangsUp() {
        val (_, bob) = setUpDevice("ann", "bob")
        signIn("ann")
        // call blocks until the suspending createCall returns the room id used in every document
        // path below; true asks for a video call.
        val room = call { CallRepository().createCall(bob, true) }
        val screen = launch(CallActivity::class.java, callIntent(room, caller = true, video = true))
        // Waits for the caller's offer document as well as the status text, so the callee's offer
        // listener below has an offer to answer.
        settle { text(screen.window.decorView, R.id.callStatusText) == "Calling..." && doc("calls/$room/sdp/OFFER").exists() }
        // Opening the caller's screen must start the foreground service; nextStartedService
        // returns the first service start Robolectric recorded.
        assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Before anyone answers, the call document stays in DIALING.
        assertEquals("DIALING", doc("calls/$room").getString("status"))

        // From here the signed-in user is bob, so the RemotePeer and the status update write as
        // the callee.
        signIn("bob")
        val callee = RemotePeer(room, caller = false, video = true)
        CallRepository().updateCallStatus(room, "ACTIVE")
        callee.answer()
        val root = screen.window.decorView
        // Both ends must report the connection: the screen's status text and the ICE state
        // recorded by the remote peer's observer.
        settle { text(root, R.id.callStatusText) == "Connected" && callee.ice == PeerConnection.IceConnectionState.CONNECTED }
        // Once connected, the route label must describe a direct peer-to-peer internet call rather
        // than a carrier call.
        settle { text(root, R.id.routeText) == "MFAH internet call (not carrier/PSTN) · Direct peer-to-peer" }
        assertEquals("00:00", text(root, R.id.callTimerText))
        assertTrue(text(root, R.id.networkText).startsWith("Network: "))

        // Mute and camera off disable the local tracks, flip turns to the back camera, speaker switches the route.
        fun track(name: String) = screen.track(name)!!
        root.findViewById<View>(R.id.toggleMicBtn).performClick()
        root.findViewById<View>(R.id.toggleVideoBtn).performClick()
        // enabled() reads each WebRTC track's own flag, so this checks the media themselves and
        // not just the button states.
        assertEquals(listOf(false, false), listOf(track("audioTrack").enabled(), track("videoTrack").enabled()))
        root.findViewById<View>(R.id.toggleMicBtn).performClick()
        root.findViewById<View>(R.id.toggleVideoBtn).performClick()
        assertEquals(listOf(true, true), listOf(track("audioTrack").enabled(), track("videoTrack").enabled()))
        // Adds back-facing camera 1 beside the front camera that setUpDevice installed, so
        // flipping has a camera to switch to.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        })
        // idle lets the camera switch finish before the mirror flag is read; only the front camera
        // is shown mirrored.
        root.findViewById<View>(R.id.flipCameraBtn).performClick(); TestApp.idle()
        assertFalse(root.findViewById<SurfaceViewRenderer>(R.id.localVideoView).mirror)
        // Reads the starting speaker state instead of assuming one, so the test only checks that
        // one click inverts it.
        val speaker = app.getSystemService(AudioManager::class.java).isSpeakerphoneOn
        root.findViewById<View>(R.id.toggleSpeakerBtn).performClick()
        assertEquals(!speaker, app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)
        // Losing audio focus holds the call (microphone and camera off); regaining it resumes.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); TestApp.idle()
        assertEquals(listOf(false, false), listOf(track("audioTrack").enabled(), track("videoTrack").enabled()))
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); TestApp.idle()
        assertEquals(listOf(true, true), listOf(track("audioTrack").enabled(), track("videoTrack").enabled()))

        // Back as the caller, the current offer text is kept so that a renegotiation can be
        // spotted when it changes.
        signIn("ann")
        val offer = doc("calls/$room/sdp/OFFER").getString("sdp")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // A validated Wi-Fi capability set, which the network label must report as Wi-Fi and
        // online.
        val wifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // The capabilities are stored on the active network and also delivered to each registered
        // callback, imitating a real network change.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, wifi) }
        TestApp.idle()
        assertEquals("Network: Wi-Fi - online", text(root, R.id.networkText))
        // A network change must make the caller publish a fresh offer, answered by the
        // RemotePeer's offer listener, while the call stays connected.
        settle { doc("calls/$room/sdp/OFFER").getString("sdp") != offer && text(root, R.id.callStatusText) == "Connected" }

        // Hanging up must write ENDED to the call document and finish the screen.
        root.findViewById<View>(R.id.endCallBtn).performClick()
        settle { doc("calls/$room").getString("status") == "ENDED" }
        assertTrue(screen.isFinishing)
    }

    @Test
    fun incomingCallRingsAndIsAnsweredOnTheRingOverlay() {
        val (_, bob) = setUpDevice("ann", "bob")
        signIn("ann")
        // false makes this a voice-only call.
        val room = call { CallRepository().createCall(bob, false) }
        // Ann's device is played by a RemotePeer created while ann is signed in, so its offer is
        // already written before bob's screen opens.
        val caller = RemotePeer(room, caller = true, video = false)
        caller.offer()
        signIn("bob")
        // accepted = false opens the screen in its ringing state instead of joining at once.
        val screen = launch(CallActivity::class.java, callIntent(room, caller = false, video = false, accepted = false))
        val root = screen.window.decorView
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.incomingPanel).visibility)
        // The title joins the intent's PEER_NAME with the kind of call.
        assertEquals("Peer\nIncoming voice call", text(root, R.id.callTitleText))
        // The capitalised ring overlay label is only found after the main looper has run.
        TestApp.idle()
        assertTrue(texts(root).contains("INCOMING VOICE CALL"))

        // clickLabelled returns false when no clickable view carries the label, so a missing
        // Answer button fails here.
        assertTrue(clickLabelled(root, "Answer"))
        settle { text(root, R.id.callStatusText) == "Connected" && caller.ice == PeerConnection.IceConnectionState.CONNECTED }
        // joinedUids must list the caller first, then the callee who answered.
        assertEquals(listOf(ann(room), bob), doc("calls/$room").get("joinedUids"))

        signIn("ann")
        // An ENDED status written by the other side must close the callee's screen.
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
        // Moves the main looper's clock on by exactly the 45 seconds the test names, while no
        // callee ever joins.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        settle { screen.isFinishing }
        // A timed-out call is marked MISSED, not ENDED.
        assertEquals("MISSED", doc("calls/$room").getString("status"))
    }

    @Test
    fun ringingCallIsDeclinedByBackAndAnEndedInvitationCannotBeAnswered() {
        val (_, bob) = setUpDevice("ann", "bob")
        signIn("ann")
        val declined = call { CallRepository().createCall(bob, false) }
        // This second invitation is ended by the caller before the callee ever opens it.
        val ended = call { CallRepository().createCall(bob, false) }
        CallRepository().updateCallStatus(ended, "ENDED")
        signIn("bob")
        val ringing = launch(CallActivity::class.java, callIntent(declined, caller = false, video = false, accepted = false))
        // Pressing back while the call is still ringing counts as declining it.
        ringing.onBackPressedDispatcher.onBackPressed()
        settle { doc("calls/$declined").getString("status") == "DECLINED" }
        assertTrue(ringing.isFinishing)

        // Opening the ended call as already accepted must fail with a toast and finish the screen,
        // and the document must keep ENDED rather than reopen.
        val late = launch(CallActivity::class.java, callIntent(ended, caller = false, video = false))
        settle { late.isFinishing }
        assertEquals("Call invitation expired or could not be accepted", ShadowToast.getTextOfLatestToast())
        assertEquals("ENDED", doc("calls/$ended").getString("status"))
    }

    /**
     * Reads the caller's uid from the call document, because this test discards the first uid that
     * setUpDevice returns.
     */
    private fun ann(room: String) = doc("calls/$room").getString("callerId")
}
