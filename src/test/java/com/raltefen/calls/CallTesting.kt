/*
 * Shared helpers for the call tests. setUpDevice, signIn and doc work against the app's Firebase
 * instances inside the TestApp environment; callIntent and launch open call screens with the
 * extras CallActivity reads, and closeScreens tears down whatever launch opened. Launched
 * controllers are kept in one module-level list, so each test class must call closeScreens after
 * every test. RemotePeer builds its own WebRTC peer connection and exchanges SDP and ICE through
 * CallRepository, writing as whichever user was signed in when it was created.
 */
package com.raltefen.calls

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.raltefen.CallActivity
import com.raltefen.CallRepository
import com.raltefen.TestApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.IceCandidate
import org.webrtc.MediaStreamTrack
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * A getter, so each use returns Robolectric's application for the current test.
 */
val app get() = RuntimeEnvironment.getApplication()

/** Runs main-thread work and moves the clock on until [done] holds; the calls service answers on other threads. */
fun settle(seconds: Int = 20, done: () -> Boolean) = TestApp.settle(seconds, done = done)

/**
 * Blocks until the suspending block returns and hands back its value; the tests' runCatching
 * relies on a thrown exception reaching the caller.
 */
fun <T> call(block: suspend () -> T): T = TestApp.call(block = block)

/** The call screen's local track [name] ("audioTrack" or "videoTrack"), null before the media start. */
internal fun CallActivity.track(name: String) = CallActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as MediaStreamTrack?

/** A device with a front camera, the call permissions granted and members signed up; returns their uids. */
fun setUpDevice(vararg names: String): List<String> {
    // start must come first; the grants then cover microphone, camera, Bluetooth and
    // notifications, so the screens find those permissions granted.
    TestApp.start()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
    val cameras = app.getSystemService(CameraManager::class.java)
    // Adds front camera 0 only when no camera exists yet, so a second device set-up in the same
    // process does not add it again.
    if (cameras.cameraIdList.isEmpty()) shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    })
    // Creating a user also signs it in, so after idle currentUser is the new account; uids come
    // back in the order of names, and the last one stays signed in.
    return names.map { name ->
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("$name@example.com", "secret123")
        TestApp.idle()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The display name is the name with its first letter capitalised, so ann becomes Ann, as
        // the ring notifications show.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(mapOf("displayName" to name.replaceFirstChar { it.uppercase() }))
        uid
    }.also { TestApp.idle() }
}

fun signIn(name: String) {
    // Every member shares one password, so only the name is needed; idle lets the sign-in complete
    // before the caller continues.
    FirebaseAuth.getInstance().signInWithEmailAndPassword("$name@example.com", "secret123")
    TestApp.idle()
}

fun doc(path: String): DocumentSnapshot {
    // Segments alternate collection and document, so paths need an even count: calls/r/sdp/OFFER
    // gives calls/r first, then the loop at i = 2 adds sdp/OFFER.
    val parts = path.split('/')
    var ref = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1])
    for (i in 2 until parts.size step 2) ref = ref.collection(parts[i]).document(parts[i + 1])
    // Every call fetches a fresh snapshot; result throws if the read failed.
    val task = ref.get()
    settle { task.isComplete }
    return task.result
}

/**
 * Every screen gets the same PEER_NAME and GROUP_TITLE, which is why the tests expect Peer and
 * Friends in titles.
 */
fun callIntent(room: String, caller: Boolean, video: Boolean, group: Boolean = false, accepted: Boolean = true) =
    Intent(app, CallActivity::class.java).putExtra("ROOM_ID", room).putExtra("IS_CALLER", caller).putExtra("IS_VIDEO", video)
        .putExtra("IS_GROUP", group).putExtra("ACCEPTED", accepted).putExtra("PEER_NAME", "Peer").putExtra("GROUP_TITLE", "Friends")

/**
 * Controllers rather than activities are kept, so closeScreens can drive each one through pause,
 * stop and destroy.
 */
private val screens = mutableListOf<ActivityController<*>>()

/**
 * setup takes the activity through create, start and resume to a visible window before it is
 * returned.
 */
fun <T : Activity> launch(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().also { screens += it }.get()

/** Destroys the screens a test opened, so the process-wide call registries are free for the next test. */
fun closeScreens() {
    // runCatching keeps one screen that fails to close from stopping the rest.
    screens.forEach { runCatching { it.pause().stop().destroy() } }
    screens.clear()
    TestApp.idle()
}

fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

fun texts(v: View) = TestApp.texts(v)

/** Clicks the view whose content description is [label] (the ring overlay's buttons). */
fun clickLabelled(v: View, label: String): Boolean =
    if (v.contentDescription == label && v.hasOnClickListeners()) v.performClick()
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).any { clickLabelled(g.getChildAt(it), label) } } ?: false

/** The other member's device, signed in as the current user: the app's CallRepository and the same WebRTC engine. */
class RemotePeer(private val room: String, private val caller: Boolean, video: Boolean) {
    /**
     * A separate repository instance, so this peer's writes go through the same code path the app
     * uses.
     */
    private val repo = CallRepository()
    /**
     * Captured once at construction; later signIn calls do not change whose uid this peer writes.
     */
    private val me = FirebaseAuth.getInstance().currentUser!!.uid
    val registrations = mutableListOf<ListenerRegistration>()
    /**
     * Written by the observer below and polled by the tests through settle.
     */
    var ice: PeerConnection.IceConnectionState? = null
    private val pc: PeerConnection

    init {
        // Initialising the factory is required before any peer connection can be built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        // An empty server list, so only host candidates can be gathered between the two peers.
        pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) { ice = state }
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
            // Each local candidate is sent through the repository as this user, for the other side
            // to read.
            override fun onIceCandidate(candidate: IceCandidate?) { repo.sendIceCandidate(room, me, "peer", candidate!!, "", false) }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
            override fun onAddStream(stream: org.webrtc.MediaStream?) = Unit
            override fun onRemoveStream(stream: org.webrtc.MediaStream?) = Unit
            override fun onDataChannel(channel: org.webrtc.DataChannel?) = Unit
            override fun onRenegotiationNeeded() = Unit
            override fun onTrack(transceiver: RtpTransceiver?) = Unit
        })!!
        // Both tracks share stream id s; the video track is added only for video calls.
        pc.addTrack(factory.createAudioTrack("a", factory.createAudioSource(null)), listOf("s"))
        if (video) pc.addTrack(factory.createVideoTrack("v", factory.createVideoSource(false)), listOf("s"))
        // Listens for the other side's candidates from the start, so none that arrive before the
        // SDP exchange are missed.
        registrations += repo.listenForIceCandidates(room, caller) { pc.addIceCandidate(it) }
    }

    /**
     * Wraps the SDP callbacks; any create or set failure throws, which surfaces as an error
     * instead of a silent stall.
     */
    private fun sdp(created: (SessionDescription) -> Unit = {}, set: () -> Unit = {}) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = created(sdp)
        override fun onSetSuccess() = set()
        override fun onCreateFailure(e: String?) = error(e.toString())
        override fun onSetFailure(e: String?) = error(e.toString())
    }

    /**
     * The description is published only after it is set locally, so the other side never sees an
     * SDP this peer has not applied.
     */
    private fun send(type: String, d: SessionDescription) = pc.setLocalDescription(sdp(set = { repo.sendSignal(room, me, "peer", type, d.description, "", false) }), d)

    /** The caller's side: offers and applies the answer. */
    fun offer() {
        // The offer is published as OFFER once created and set.
        pc.createOffer(sdp(created = { send("OFFER", it) }), MediaConstraints())
        // Applies the first and every later ANSWER written for the room as the remote description.
        registrations += repo.listenForSdp(room, "ANSWER") { pc.setRemoteDescription(sdp(), SessionDescription(SessionDescription.Type.ANSWER, it)) }
    }

    /** The callee's side: answers each offer. */
    fun answer() {
        // Each offer, including a renegotiated one, is applied before an answer is created, set
        // and published.
        registrations += repo.listenForSdp(room, "OFFER") { offer ->
            pc.setRemoteDescription(sdp(set = { pc.createAnswer(sdp(created = { send("ANSWER", it) }), MediaConstraints()) }),
                SessionDescription(SessionDescription.Type.OFFER, offer))
        }
    }
}
