/*
 * Runs one full-screen internet call, either 1:1 or a group mesh, over WebRTC, with Firestore used
 * for call status, SDP and ICE signaling. onCreate reads the intent and then either rings
 * (showIncoming) or goes straight to startCall, which claims several exclusive per-room and
 * process-wide registries before asking permissions. After that, beginCall fetches ICE servers,
 * continueBeginCall sets up audio and WebRTC media, and startOneToOne or startGroup wires
 * signaling into PeerLink objects. Shared flags such as started, ending and terminalSeen guard
 * every asynchronous callback, and onDestroy releases everything in phases, taking a shorter path
 * when admission never finished.
 */
package com.raltefen

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.GridLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.raltefen.databinding.ActivityCallBinding
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import java.util.UUID

/**
 * Full-screen 1:1 and group call screen.
 * Group: mesh with one RTCPeerConnection per remote participant; the
 * larger uid in each pair offers.
 */
internal class CallActivity : AppCompatActivity(), TelecomCallSession.Listener {

    /**
     * Every call-status write, SDP or candidate send, and signal listener in this screen goes
     * through this repository.
     */
    private val repo = CallRepository()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Main-thread handler for all delayed work: the ring timeout, missed-call check, reconnect
     * checks and the call timer. onDestroy clears everything on it with
     * removeCallbacksAndMessages(null).
     */
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var binding: ActivityCallBinding
    /**
     * Set only by startTelecom. Null means no Telecom session exists yet, and several audio paths
     * act differently while it reports isRegistered.
     */
    private var telecom: MFAHTelecomSessionOwner? = null
    // ---- identity / call config -------------------------------------------
    private var roomId = ""
    private var isCaller = false
    private var isVideo = true
    private var isGroup = false
    /**
     * Defaults to true, so a launch without an ACCEPTED extra is treated as outgoing or already
     * answered. onCreate shows the ringing UI only when the screen is not the caller and accepted
     * is false.
     */
    private var accepted = true
    private var peerName = ""
    private var groupTitle = ""
    private var roomGroupId = ""
    private var roomHostId = ""
    /**
     * Role string from the speakerStates document. Only "speaker" and "cohost" (or being the room
     * host) allow the microphone or camera in a group room.
     */
    private var roomMicRole = "audience"
    /**
     * Starts true so the group microphone stays off until a speakerStates snapshot says otherwise.
     */
    private var roomMicSelfMuted = true
    private var roomHostMuted = false
    /**
     * When true, everyone except the room host is kept muted.
     */
    private var roomMutedAll = false

    /** Local microphone consent is cleared whenever the room/host forces it offline. */
    private var roomMicLocalConsent = false
    /**
     * Both flags must be true before applyRoomMicPolicy lets a group-room microphone open. The two
     * listeners in listenToRoomMicPolicy set them.
     */
    private var roomPolicyAvailable = false
    private var speakerPolicyAvailable = false
    // ---- call state --------------------------------------------------------
    private var started = false
    /**
     * A one-way teardown latch set by endCall, declineIncoming, terminal statuses and timeouts.
     * Almost every callback returns early once it is set, so late network or WebRTC events do
     * nothing.
     */
    private var ending = false
    /**
     * Becomes true when the call doc turns ACTIVE, when ICE connects, or when another group member
     * is joined. Once it is set, the 45 s missed-call check does nothing.
     */
    private var answered = false
    /**
     * Becomes true after the server reports ENDED, MISSED or DECLINED. endCall and onDestroy then
     * skip writing ENDED, and Telecom is ended with REMOTE instead of LOCAL.
     */
    private var terminalSeen = false
    private var duplicateRoomScreen = false
    private var muted = false
    private var cameraOff = false
    /**
     * Kept apart from muted because in group rooms the speaker-state listener overwrites muted.
     * The microphone track is enabled only when both flags are false.
     */
    private var telecomMuted = false
    private var onHold = false
    /**
     * Stays 0 until the first ICE CONNECTED. A nonzero value enables ICE restarts, network-change
     * reconnects and the "Connected" text on resume.
     */
    private var connectedAt = 0L
    /**
     * Volatile because delayed reconnect checks read it after later ICE events. DISCONNECTED or
     * FAILED sets it, and CONNECTED clears it.
     */
    @Volatile private var iceStillDown = false
    private var lastRestartAt = 0L
    /**
     * Counts caller-side ICE restarts. When a 1:1 FAILED event arrives after the count has reached
     * MAX_ICE_RESTARTS, the call ends instead of restarting.
     */
    private var restartAttempts = 0
    /**
     * Ensures the automatic move from earpiece to speaker happens at most once, so a user who
     * later picks earpiece is not overridden.
     */
    private var speakerRequested = false
    /**
     * Set once the local and remote renderers are initialised. onDestroy releases them only when
     * this is true.
     */
    private var rtcReady = false
    private var frontCamera = true
    private var audioManager: AudioManager? = null
    private var savedMode = 0
    private var savedSpeaker = false
    /**
     * Its return values feed setHold whenever audio focus changes.
     */
    private val focusHoldGuard = MFAHCallFocusHoldGuard()
    /**
     * Lazy because roomId is empty until screenIntent runs. The first access must come after that,
     * or the owner is built with an empty id. The same applies to the other lazy owners below.
     */
    private val mediaOwner by lazy { MFAHCallMediaOwner(roomId) }
    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var capturer: VideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    /**
     * Keyed by remote uid in group calls and by the fixed key "peer" in 1:1 calls.
     */
    private val links = mutableMapOf<String, PeerLink>()
    /**
     * Every uid ever seen in joinedUids. Only these are pruned when they leave, so a link created
     * from an offer by a peer not yet listed survives.
     */
    private val seenJoined = mutableSetOf<String>()

    /** ICE candidates that arrived before the peer link was created (group call). */
    private val earlyGroupCandidates = mutableMapOf<Pair<String, String>, MutableList<IceCandidate>>()
    private val registrations by lazy { MFAHCallSignalingOwner(roomId) }
    private val lifecycleController by lazy { MFAHCallLifecycleController(roomId, media = mediaOwner, signaling = registrations) }
    private val peerRegistry by lazy { MFAHCallPeerRegistry(roomId) }
    val iceDispatcher by lazy { MFAHCallIceEventDispatcher(roomId) }
    /**
     * Starts as the STUN-only fallback and is replaced by the fetched list in beginCall. A
     * PeerLink reads it only when it is constructed.
     */
    private var iceServers: List<PeerConnection.IceServer> = FALLBACK_ICE
    private var networkMonitor: CallNetworkMonitor? = null
    private var rejectedCallAdmission = false
    private var roomOwnership: MFAHCallRoomOwnership? = null
    private var networkLabel = ""
    /**
     * The first label from the monitor is only recorded; it never counts as a network change.
     */
    private var firstNetworkLabel = true
    /**
     * Generation counter: only the most recent reconnect request's 30 s check may end the call.
     */
    private var reconnectMarker = 0
    /**
     * Latest joined uids minus this user. A failed group link is rebuilt after 2 s only if its
     * peer is still listed here.
     */
    private val currentGroupPeers = mutableSetOf<String>()
    /**
     * Read from FirebaseAuth on every access. It is empty when nobody is signed in, and
     * screenIntent rejects that case.
     */
    val me: String get() = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()

    /**
     * Inflates the UI, lets the screen show over the lock screen, and rejects launches without a
     * room id or signed-in user. It starts the group mic-policy listener before any call media
     * exists, wires the buttons and back handling, then either rings or starts the call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())
        showOverLockScreen()
        if (!screenIntent(intent)) {
            finish()
            return
        }
        // Room mic policy applies only to group calls tied to a room; it is listened to from the
        // start so the restrictions are known before the microphone track exists.
        if (isGroup && roomGroupId.isNotBlank()) {
            listenToRoomMicPolicy()
        }
        binding.endCallBtn.setOnClickListener { endCall() }
        binding.toggleMicBtn.setOnClickListener { toggleMute() }
        binding.toggleVideoBtn.setOnClickListener { toggleCamera() }
        binding.toggleSpeakerBtn.setOnClickListener { toggleSpeaker() }
        binding.acceptCallBtn.setOnClickListener { acceptIncoming() }
        binding.declineCallBtn.setOnClickListener { declineIncoming() }
        binding.flipCameraBtn.setOnClickListener { switchCamera() }
        applyPanelWidth()
        // The monitor callback may arrive off the main thread, so labels are moved onto the UI
        // thread before touching views or reconnect state.
        networkMonitor = CallNetworkMonitor(this) { label -> runOnUiThread { onNetworkChanged(label) } }.also { it.start() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Incoming call that hasn't been answered: back == decline.
                if (!isCaller && !accepted) declineIncoming() else endCall()
            }
        })
        // An unanswered incoming call rings first. Every other launch, including one already
        // accepted from a notification, goes straight to admission.
        if (!isCaller && !accepted) showIncoming() else startCall()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-apply responsive panel sizing after a configuration change.
        if (!isFinishing && ::binding.isInitialized) applyPanelWidth()
    }

    /**
     * A relaunch for the same room carrying ACCEPTED=true answers the ringing call. Intents for
     * other rooms, or for an already started call, only replace the stored intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getStringExtra("ROOM_ID") == roomId && !started && intent.getBooleanExtra("ACCEPTED", false)) {
            acceptIncoming()
        }
    }

    /**
     * Copies the launch extras into the config fields; CALLER_NAME wins over PEER_NAME. Returns
     * false when ROOM_ID is missing or no user is signed in. Group calls start muted with the
     * camera off.
     */
    private fun screenIntent(i: Intent): Boolean {
        roomId = i.getStringExtra("ROOM_ID") ?: run { return false }
        isCaller = i.getBooleanExtra("IS_CALLER", false)
        isVideo = i.getBooleanExtra("IS_VIDEO", true)
        isGroup = i.getBooleanExtra("IS_GROUP", false)
        accepted = i.getBooleanExtra("ACCEPTED", true)
        peerName = i.getStringExtra("CALLER_NAME") ?: i.getStringExtra("PEER_NAME").orEmpty()
        groupTitle = i.getStringExtra("GROUP_TITLE").orEmpty()
        roomGroupId = i.getStringExtra("ROOM_GROUP_ID").orEmpty()
        // roomId is already set when this check fails. onDestroy still takes its short path
        // because roomOwnership stays null.
        if (me.isEmpty()) return false
        muted = isGroup
        cameraOff = isGroup
        return true
    }

    // ---- incoming: ringing + accept/decline -------------------------------

    private var presence: MFAHPresenceIncomingView? = null
    /**
     * observeCallDoc can be reached from showIncoming, attachOneToOneSignaling and startGroup;
     * this flag keeps it to one listener.
     */
    private var docObserved = false

    /**
     * On API 27+ uses the activity methods, and on older versions the equivalent window flags.
     * Keep-screen-on is added in both cases.
     */
    private fun showOverLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Switches to the incoming panel, starts Telecom unless this room is the one marked as
     * waiting, plays the default ringtone, and watches the call doc so a caller cancel closes the
     * screen. It also shows the presence view with the same accept and decline actions, and arms a
     * 50 s ring timeout.
     */
    private fun showIncoming() {
        // A waiting call does not start its own Telecom session.
        val incomingCall = MFAHCallState.snapshot()
        if (incomingCall.waitingRoomId != roomId) startTelecom(incoming = true)
        binding.controlsPanel.visibility = View.GONE
        binding.incomingPanel.visibility = View.VISIBLE
        binding.localVideoView.visibility = View.GONE
        binding.remoteVideoView.visibility = View.GONE
        // For example, a group video call gives "Group video call" and a 1:1 voice call gives
        // "voice call".
        val kind = (if (isGroup) "Group " else "") + (if (isVideo) "video call" else "voice call")
        binding.callTitleText.text = buildString {
            append(peerName.ifBlank { "MFAH Member" })
            if (isGroup && groupTitle.isNotBlank()) append("\n").append(groupTitle)
            append("\nIncoming ").append(kind)
        }
        // Ring via the TYPE_RINGTONE stream. Best-effort: a failed ringtone must
        // never take down the incoming-call screen.
        runCatching {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                play()
            }
        }
        // Watching the doc while ringing means an ENDED, MISSED or DECLINED status finishes this
        // screen before it is answered.
        observeCallDoc()
        presence = MFAHPresenceIncomingView(
            activity = this, roomId = roomId, callerName = peerName,
            groupTitle = groupTitle, video = isVideo, group = isGroup,
            answer = { acceptIncoming() }, decline = { declineIncoming() },
        ).also { it.show() }
        // Ring timeout.
        ui.postDelayed({
            // After 50 s without answering, the notification is cancelled and the screen closes.
            // No status is written here; the caller's own missed-call check handles that.
            if (!started && !isFinishing) {
                CallNotificationHelper.cancelNotification(this, roomId)
                finish()
            }
        }, 50_000L)
    }

    /**
     * Reachable from the button, the presence view, Telecom and onNewIntent. The started, ending
     * and terminalSeen guards make repeated or late accepts harmless.
     */
    private fun acceptIncoming() {
        if (started || ending || terminalSeen) return
        if (MFAHCallState.snapshot().waitingRoomId == roomId) {
            // A waiting call cannot be answered yet; startCall() rechecks this too.
            Toast.makeText(this, "Call waiting is not ready to answer yet", Toast.LENGTH_LONG).show()
            return
        }
        presence?.dismiss()
        presence = null
        stopRinging()
        accepted = true
        binding.incomingPanel.visibility = View.GONE
        binding.controlsPanel.visibility = View.VISIBLE
        binding.remoteVideoView.visibility = View.VISIBLE
        startCall()
    }

    /**
     * Sets ending before telecom.end, so a Telecom disconnect callback that arrives afterwards
     * returns early instead of declining twice. Group calls use a group decline; 1:1 calls write
     * DECLINED.
     */
    private fun declineIncoming() {
        if (ending) return
        presence?.dismiss()
        presence = null
        ending = true
        stopRinging()
        telecom?.end(android.telecom.DisconnectCause.REJECTED)
        // Read before the asynchronous write, because the waiting state may change by the time the
        // callback runs. It is cleared only if the write reports success.
        val declinesWaitingCall = MFAHCallState.snapshot().waitingRoomId == roomId
        if (isGroup) {
            repo.declineGroupCall(roomId) {
                if (it && declinesWaitingCall) MFAHCallState.clearWaiting(roomId)
            }
        } else {
            repo.updateCallStatus(roomId, "DECLINED") {
                if (it && declinesWaitingCall) MFAHCallState.clearWaiting(roomId)
            }
        }
        CallNotificationHelper.cancelNotification(this, roomId)
        finish()
    }

    private var ringtone: Ringtone? = null

    /**
     * Stop failures are ignored, and the field is cleared either way so a second call does
     * nothing.
     */
    private fun stopRinging() {
        runCatching { ringtone?.stop() }
        ringtone = null
    }

    // ---- permissions ------------------------------------------------------

    private var permissionsAsked = false

    /**
     * Example: a video call on API 31+ needs RECORD_AUDIO, CAMERA and BLUETOOTH_CONNECT, while a
     * voice call on API 30 needs only RECORD_AUDIO.
     */
    private fun neededPermissions(): Array<String> {
        val perms = mutableListOf(Manifest.permission.RECORD_AUDIO)
        if (isVideo) perms += Manifest.permission.CAMERA
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) perms += Manifest.permission.BLUETOOTH_CONNECT
        return perms.toTypedArray()
    }

    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    // ---- call setup -------------------------------------------------------

    private fun startCall() {
        // Admission runs gates in a fixed order: duplicate room screen, waiting call, process-wide
        // coordinator, session registry, then lifecycle and room ownership. Each failure finishes
        // before any audio, Telecom or WebRTC state is created. The started guard makes repeated
        // calls do nothing.
        if (started) return
        // A second screen for an already owned room finishes without touching shared state. Its
        // roomOwnership stays null, so onDestroy takes the short path and releases nothing the
        // first screen owns.
        if (MFAHCallRoomOwnershipRegistry.find(roomId) != null) {
            duplicateRoomScreen = true
            Log.w("MFAHCalls", "Duplicate room Activity blocked")
            Toast.makeText(this, "This call is already active", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // A waiting call cannot be answered yet.
        if (MFAHCallState.snapshot().waitingRoomId == roomId) {
            rejectedCallAdmission = true
            Log.i("MFAHCalls", "Waiting call answer blocked until session isolation is ready")
            Toast.makeText(this, "Call waiting is not ready to answer yet", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // Only one call may be admitted at a time, before any audio mode,
        // Telecom state, or WebRTC resource exists.
        if (!twoCallCoordinator.startExclusive(roomId)) {
            rejectedCallAdmission = true
            Log.w("MFAHCalls", "Call start blocked: another call is already registered")
            Toast.makeText(this, "Another MFAH call is already active", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // If the session registry refuses, the coordinator claim taken just above is released
        // here. This screen never reaches the full release in onDestroy because roomOwnership
        // stays null.
        if (!MFAHCallSessionRegistry.registerExclusive(roomId)) {
            rejectedCallAdmission = true
            twoCallCoordinator.end(roomId)
            Toast.makeText(this, "Unable to register call session", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // Prepare the owner chain before touching Telecom, audio focus,
        // WebRTC, or the foreground service.
        run {
            // Every check throws IllegalStateException on failure. The finally block then rolls
            // back whatever was acquired so far and resets started, leaving no half-owned room.
            var admitted = false
            var createdOwner: MFAHCallRoomOwnership? = null
            try {
                check(lifecycleController.prepare()) { "Call lifecycle preparation failed" }
                check(lifecycleController.attachScreen()) { "Call lifecycle screen attachment failed" }
                // Returns null when another owner already holds the room, and checkNotNull turns
                // that into an exception so the rollback runs.
                createdOwner = MFAHCallRoomOwnershipRegistry.createExclusive(roomId)
                val owner = checkNotNull(createdOwner) { "Room ownership already acquired" }
                check(owner.activate()) { "Room ownership activation failed" }
                check(owner.attachScreen()) { "Room ownership screen attachment failed" }
                roomOwnership = owner
                started = true
                admitted = true
            } catch (error: Exception) {
                Log.e("MFAHCalls", "Call admission failed", error)
            } finally {
                if (!admitted) {
                    rollbackAdmission(createdOwner)
                    rejectedCallAdmission = true
                    roomOwnership = null
                    started = false
                }
            }
            if (!admitted) {
                Toast.makeText(this, "Unable to start call safely", Toast.LENGTH_LONG).show()
                finish()
                return
            }
        }
        // From here roomOwnership is set, so endCall and the later onDestroy run the full release,
        // including the session registry entry.
        if (!MFAHCallSessionRegistry.activate(roomId)) {
            Log.e("MFAHCalls", "Session activation denied")
            rejectedCallAdmission = true
            // endCall() finishes; onDestroy releases the admitted session.
            endCall()
            return
        }
        activeRoomId = roomId
        // Outgoing calls register Telecom here; incoming ones may already have it
        // from showIncoming().
        if (telecom == null) startTelecom(incoming = !isCaller)
        // An incoming call answers its Telecom session only after admission has succeeded.
        if (!isCaller) telecom?.answer()
        CallNotificationHelper.cancelNotification(this, roomId)
        val needed = neededPermissions()
        // With all permissions already granted, media starts at once. Otherwise
        // onRequestPermissionsResult continues the flow after the system dialog.
        if (needed.all(::granted)) {
            beginCall()
        } else {
            permissionsAsked = true
            ActivityCompat.requestPermissions(this, neededPermissions(), PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * Releases in roughly reverse order of acquisition. The owner is touched only if it was
     * actually created.
     */
    private fun rollbackAdmission(createdOwner: MFAHCallRoomOwnership?) {
        if (createdOwner != null) {
            // Each release is independently guarded so no cleanup exception can
            // skip another resource's cleanup.
            runCatching { createdOwner.detachScreen() }
            runCatching { createdOwner.beginEnding() }
            runCatching { createdOwner.close() }
            runCatching { MFAHCallRoomOwnershipRegistry.remove(roomId, createdOwner) }
        }
        runCatching { lifecycleController.detachScreen() }
        runCatching { lifecycleController.end() }
        runCatching { MFAHCallSessionRegistry.remove(roomId) }
        runCatching { twoCallCoordinator.end(roomId) }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Microphone is required for every call and camera for video calls, while
        // BLUETOOTH_CONNECT is optional: a denial of it still proceeds to beginCall.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSION_REQUEST_CODE) return
        if (!granted(Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this, "Microphone permission is required for calls", Toast.LENGTH_LONG).show()
            endCall()
            return
        }
        if (isVideo && !granted(Manifest.permission.CAMERA)) {
            Toast.makeText(this, "Camera permission is required for video calls", Toast.LENGTH_LONG).show()
            endCall()
            return
        }
        beginCall()
    }

    /**
     * Second element of the fetched pair. It only changes the route label text and does not change
     * the ICE config.
     */
    private var turnConfigured = false

    /**
     * Runs on lifecycleScope, so the coroutine is cancelled if the activity is destroyed during
     * the fetch.
     */
    private fun beginCall() {
        // 1. The ICE server fetch is bounded to 4 s; on timeout the STUN-only
        //    fallback stays in place.
        binding.callStatusText.text = "Preparing secure connection..."
        lifecycleScope.launch {
            // A timeout yields null and leaves iceServers and turnConfigured at their fallback
            // values. A result replaces both together.
            withTimeoutOrNull(4000L) { repo.fetchIceServers(roomId) }?.let {
                iceServers = it.first
                turnConfigured = it.second
            }
            refreshConnectionInfo()
            // The screen may have started finishing during the wait of up to 4 s. Creating media
            // then would leak it into a dying activity.
            if (!isFinishing && !ending) continueBeginCall()
        }
    }

    /**
     * Media setup failures end the call through one catch block, which shows the exception message
     * to the user.
     */
    private fun continueBeginCall() {
        // 2. Audio mode before capture/ICE; the foreground service starts once media is up.
        try {
            configureAudio()
            initWebRtc()
        } catch (error: Exception) {
            Log.e("MFAHCalls", "Call media initialization failed", error)
            Toast.makeText(this, "Unable to start call: ${error.message}", Toast.LENGTH_LONG).show()
            endCall()
            return
        }
        // Reached only after audio and WebRTC have initialised, because the failure path above
        // returns first.
        startForegroundCallService()
        binding.callTitleText.text = if (isGroup) groupTitle.ifBlank { "Group call" } else peerName.ifBlank { "" }
        binding.callStatusText.text = if (isCaller) "Calling..." else "Connecting..."

        // Both paths assume the factory and local tracks already exist, because PeerLink
        // construction adds them to each connection.
        if (isGroup) startGroup() else startOneToOne()
    }

    // ---- call-audio focus -------------------------------------------------

    /** The AudioFocusRequest built by requestCallAudioFocus() (API 26+), kept for abandoning. */
    private var focusRequest: AudioFocusRequest? = null

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        // While Telecom is registered it owns hold; focus callbacks are ignored.
        if (telecom?.isRegistered == true) return@OnAudioFocusChangeListener
        runOnUiThread {
            when (change) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS ->
                    setHold(focusHoldGuard.onFocusLost())
                AudioManager.AUDIOFOCUS_GAIN ->
                    setHold(focusHoldGuard.onFocusGained())
            }
        }
    }

    /**
     * Claims call audio for this room and handles focus changes on the UI thread. Loss holds the
     * call; a regain resumes only when no other room holds audio. Focus changes are ignored once
     * ending or while Telecom is registered.
     */
    private fun configureAudio() {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        audioManager = am
        MFAHCallAudioOwner.acquire(roomId, am) { change: Int ->
            runOnUiThread {
                if (ending) return@runOnUiThread
                if (telecom?.isRegistered == true) return@runOnUiThread
                when (change) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS ->
                        setHold(focusHoldGuard.onFocusLost())
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        val focusHold = focusHoldGuard.onFocusGained()
                        if (!MFAHCallAudioOwner.hasOtherRooms(roomId)) setHold(focusHold)
                    }
                }
            }
        }
        // Without Telecom, video and group calls default to speakerphone and 1:1 voice calls to
        // the earpiece.
        if (telecom?.isRegistered != true) am.isSpeakerphoneOn = isVideo || isGroup
        binding.toggleSpeakerBtn.alpha = if (am.isSpeakerphoneOn) 1f else 0.5f
    }

    // ---- foreground service ------------------------------------------------

    private fun startForegroundCallService() {
        // A failure to start the service is swallowed, and the call continues without it.
        try {
            ContextCompat.startForegroundService(
                this,
                Intent(this, CallForegroundService::class.java)
                    .putExtra("ROOM_ID", roomId)
                    .putExtra("IS_VIDEO", isVideo)
                    .putExtra("IS_GROUP", isGroup),
            )
        } catch (_: Exception) {
        }
    }

    // ---- WebRTC factory + media -------------------------------------------

    private fun initWebRtc() {
        // WebRTC observer threads report ICE state through the dispatcher keyed by each link's
        // registryId. This handler drops events once the screen is ending or gone.
        iceDispatcher.attach { event ->
            if (!ending && !isFinishing && !isDestroyed) handleIceEvent(event.peerId, event.state)
        }
        // The flag lives in the companion object, so PeerConnectionFactory.initialize runs once
        // per process, while each screen builds its own EGL context and factory.
        if (!factoryInitialized) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions(),
            )
            factoryInitialized = true
        }
        val egl = EglBase.create()
        eglBase = egl
        mediaOwner.eglBase = egl
        factory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        // Each created object is also handed to mediaOwner, which holds the same references as the
        // fields here.
        mediaOwner.factory = factory

        // The audio track exists before applyRoomMicPolicy runs, so a group call's starting mute
        // is applied to it immediately.
        audioSource = factory!!.createAudioSource(MediaConstraints())
        audioTrack = factory!!.createAudioTrack("mfah_audio", audioSource)
        mediaOwner.audioSource = audioSource
        mediaOwner.audioTrack = audioTrack
        applyRoomMicPolicy()
        binding.toggleMicBtn.alpha = if (muted) 0.4f else 1f

        binding.localVideoView.init(egl.eglBaseContext, null)
        binding.localVideoView.setMirror(true)
        binding.localVideoView.setZOrderMediaOverlay(true)
        // 1:1 calls render into the single remoteVideoView. Group calls hide it and add one
        // renderer per peer to groupGrid in attachRemoteVideo.
        if (!isGroup) {
            binding.remoteVideoView.init(egl.eglBaseContext, null)
            binding.remoteVideoView.setEnableHardwareScaler(true)
        } else {
            binding.remoteVideoView.visibility = View.GONE
            binding.groupGrid.visibility = View.VISIBLE
        }
        // Set before camera capture starts, so onDestroy still releases the renderers if capture
        // setup throws.
        rtcReady = true

        val cap = if (isVideo) createVideoCapturer() else null
        if (cap != null) {
            capturer = cap
            textureHelper = SurfaceTextureHelper.create("MfahCapture", egl.eglBaseContext)
            videoSource = factory!!.createVideoSource(false)
            cap.initialize(textureHelper, this, videoSource!!.capturerObserver)
            // 1:1 captures 1280x720 at 30 fps, group calls 640x360 at 24 fps.
            val (height, fps, width) = if (isGroup) Triple(360, 24, 640) else Triple(720, 30, 1280)
            // The Triple destructures as (height, fps, width), so a group call runs
            // startCapture(640, 360, 24) and a 1:1 call runs startCapture(1280, 720, 30).
            cap.startCapture(width, height, fps)
            videoTrack = factory!!.createVideoTrack("mfah_video", videoSource)
            mediaOwner.capturer = capturer
            mediaOwner.textureHelper = textureHelper
            mediaOwner.videoSource = videoSource
            mediaOwner.videoTrack = videoTrack
            // The track sends only when the camera is on and the call is not held. Group calls
            // start with cameraOff true, so video begins disabled.
            videoTrack!!.setEnabled(!(cameraOff || onHold))
            binding.localVideoView.visibility = if (cameraOff) View.INVISIBLE else View.VISIBLE
            binding.toggleVideoBtn.alpha = if (cameraOff) 0.4f else 1f
            videoTrack!!.addSink(binding.localVideoView)
        } else if (isVideo) {
            // A video call without any camera throws. continueBeginCall catches this, shows the
            // message and ends the call.
            throw IllegalStateException("Video camera is unavailable; video call cannot start")
        } else {
            // Voice call: hide the camera controls.
            binding.localVideoView.visibility = View.GONE
            binding.toggleVideoBtn.visibility = View.GONE
            binding.flipCameraBtn.visibility = View.GONE
            if (binding.callTitleText.text.isNullOrBlank()) binding.callTitleText.text = "Voice call"
        }
    }

    /**
     * Prefers the first front-facing camera, then any camera. It returns null only when the device
     * lists no cameras.
     */
    private fun createVideoCapturer(): VideoCapturer? {
        val enumerator = Camera2Enumerator(this)
        val names = enumerator.deviceNames
        val front = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.firstOrNull() ?: return null
        return enumerator.createCapturer(front, null)
    }

    // ---- 1:1 signaling ----------------------------------------------------

    private fun startOneToOne() {
        // 1:1 calls always use the single link key "peer".
        val link = linkFor("peer")
        if (isCaller) {
            // The caller sends its offer right away, before the callee accepts, and listens for
            // the answer and candidates below.
            link.offer(false)
            // Missed-call timeout (45 s), verified against the server copy so a
            // stale-cache read can't mislabel a freshly accepted call.
            ui.postDelayed({
                // Each check is repeated after the server read, because the call may be answered
                // or ended while the read is in flight.
                if (answered || terminalSeen || ending || isFinishing) return@postDelayed
                db.collection("calls").document(roomId).get(Source.SERVER)
                    .addOnSuccessListener { snap ->
                        if (answered || terminalSeen || ending || isFinishing) return@addOnSuccessListener
                        // Only a call still DIALING on the server becomes MISSED; any other status
                        // is left alone.
                        if (snap.getString("status") == "DIALING") {
                            repo.updateCallStatus(roomId, "MISSED") {
                                // Checked again after the write, so a call answered in the
                                // meantime is not closed with "No answer".
                                if (it && !answered && !terminalSeen && !ending && !isFinishing) {
                                    Toast.makeText(this, "No answer", Toast.LENGTH_SHORT).show()
                                    ending = true; finish()
                                }
                            }
                        }
                    }
                    .addOnFailureListener { Log.w("MFAHCalls", "Missed call status check failed", it) }
            }, CallNotificationHelper.RING_TIMEOUT_MS)
            attachOneToOneSignaling(link)
        } else {
            // Callee: accept by setting the call ACTIVE.
            repo.updateCallStatus(roomId, "ACTIVE") { success ->
                runOnUiThread {
                    // The callee attaches signaling only after its ACTIVE write succeeds. An
                    // expired invitation closes the screen without ever applying the caller's
                    // offer.
                    if (ending || isFinishing || isDestroyed) return@runOnUiThread
                    if (success) {
                        attachOneToOneSignaling(link)
                    } else {
                        Toast.makeText(this, "Call invitation expired or could not be accepted", Toast.LENGTH_LONG).show()
                        ending = true; finish()
                    }
                }
            }
        }
    }

    /**
     * The caller listens for ANSWER and the callee for OFFER. 1:1 offers carry an empty connection
     * id. The isCaller flag tells the candidate listener which side's candidates to read.
     */
    private fun attachOneToOneSignaling(link: PeerLink) {
        registrations += repo.listenForSdp(roomId, if (isCaller) "ANSWER" else "OFFER") { sdp ->
            if (isCaller) link.handleAnswer(sdp) else link.handleOffer(sdp, "")
        }
        registrations += repo.listenForIceCandidates(roomId, isCaller) { link.addCandidate(it) }
        observeCallDoc()
    }

    // ---- group: mesh ------------------------------------------------------

    private fun startGroup() {
        // Joins first (the non-caller side only), then attaches signal and candidate listeners. A
        // failed join closes the screen before any listener exists.
        lifecycleScope.launch {
            try {
                if (!isCaller) repo.joinGroupCall(roomId)
            } catch (error: Exception) {
                Toast.makeText(this@CallActivity, "Could not join call: ${error.message}", Toast.LENGTH_LONG).show()
                ending = true; finish(); return@launch
            }
            // An OFFER creates or reuses the sender's link. An ANSWER is applied only when its
            // connectionId matches the link's current one, so answers to superseded offers are
            // dropped.
            registrations += repo.listenSignals(roomId, me) { from, type, sdp, connectionId ->
                when (type) {
                    "OFFER" -> if (connectionId.isNotBlank() && from != me) linkFor(from).handleOffer(sdp, connectionId)
                    "ANSWER" -> if (connectionId.isNotBlank()) links[from]?.takeIf { it.connectionId == connectionId }?.handleAnswer(sdp)
                }
            }
            // Candidates for the link's current connectionId go straight in. Candidates for a peer
            // with no link are buffered, and those for a different session of an existing link are
            // dropped.
            registrations += repo.listenGroupCandidates(roomId, me) { from, candidate, connectionId ->
                if (connectionId.isBlank() || from == me) return@listenGroupCandidates
                val link = links[from]
                if (link?.connectionId == connectionId) {
                    link.addCandidate(candidate)
                } else if (link == null) {
                    // Candidates can arrive before the link exists; buffer them
                    // per (peer, connectionId), at most 64 each.
                    val pending = earlyGroupCandidates.getOrPut(from to connectionId) { mutableListOf() }
                    if (pending.size < 64) pending.add(candidate)
                }
            }
            observeCallDoc()
        }
    }

    /**
     * Applies the mesh offer rule. For example, if this user is "b" and uid "a" joins, "b" > "a",
     * so this side offers; on "a"'s device the same comparison is false, so it waits for the
     * offer.
     */
    private fun onJoinedChanged(joined: List<String>) {
        currentGroupPeers.clear(); currentGroupPeers.addAll(joined.filterNot { it == me })
        val others = joined.filterNot { it == me }
        others.forEach { uid ->
            seenJoined.add(uid)
            // I offer to peers with a smaller uid than mine.
            if (uid !in links && me > uid) linkFor(uid).offer(false)
        }
        // Only prune peers that were previously seen joined and are now absent.
        (links.keys.filter { it in seenJoined && it !in others }).forEach { uid ->
            links.remove(uid)?.close()
        }
        (earlyGroupCandidates.keys.removeAll { it.first !in others })
        // Any other joined participant counts as answered, which matters for the hold status text
        // below.
        if (others.isNotEmpty()) answered = true
        // Example: two other joined uids show "In call - 3 participants". The held status takes
        // precedence over the count.
        binding.callStatusText.text = when {
            onHold -> "On hold (another call is active)"
            others.isEmpty() -> "Waiting for others to join..."
            else -> "In call - ${others.size + 1} participants"
        }
    }

    // ---- call doc observation (status + participants) ----------------------

    private fun observeCallDoc() {
        // Listens to the call doc once for the life of the screen. The listener is closed through
        // registrations in onDestroy.
        if (docObserved) return
        docObserved = true
        registrations += db.collection("calls").document(roomId).addSnapshotListener { snap, _ ->
            if (snap == null || !snap.exists() || ending) return@addSnapshotListener
            // ACTIVE matters only in 1:1 calls. The terminal statuses close the screen on every
            // call type.
            when (snap.getString("status")) {
                "ACTIVE" -> if (!isGroup && !ending) {
                    answered = true
                    if (isCaller) binding.callStatusText.text = "Connecting..."
                }
                "ENDED", "MISSED", "DECLINED" -> {
                    // Ending Telecom with REMOTE and setting ending first means the finish here
                    // does not write ENDED again.
                    terminalSeen = true
                    telecom?.end(android.telecom.DisconnectCause.REMOTE)
                    if (snap.getString("status") == "DECLINED" && isCaller && !isGroup) {
                        Toast.makeText(this, "Call declined", Toast.LENGTH_SHORT).show()
                    }
                    ending = true
                    CallNotificationHelper.cancelNotification(this, roomId)
                    finish()
                }
            }
            // After start, every snapshot resyncs the mesh. Before start, an empty joined list
            // means everyone left while the call was ringing.
            if (isGroup && started && factory != null) {
                onJoinedChanged((snap.get("joinedUids") as? List<*>)?.filterIsInstance<String>().orEmpty())
            } else if (isGroup && !started) {
                // Before starting: finish once no one remains joined.
                val joined = (snap.get("joinedUids") as? List<*>)?.filterIsInstance<String>().orEmpty()
                if (joined.isEmpty()) {
                    ending = true; finish()
                }
            }
        }
    }

    // ---- native Telecom / CallStyle system-call integration ------------------

    /** Creates, attaches and starts the Telecom session for this room. */
    private fun startTelecom(incoming: Boolean) {
        // Does nothing if a session exists, so showIncoming and startCall can both call it.
        if (telecom != null) return
        val name = when {
            isGroup -> groupTitle.ifBlank { "MFAH group call" }
            else -> peerName.ifBlank { "MFAH Member" }
        }
        // The screen is attached before start so Telecom callbacks have a listener from the
        // beginning.
        val owner = MFAHTelecomSessionOwner.create(applicationContext, roomId)
        owner.attachScreen(this)
        telecom = owner
        owner.start(name, incoming, isVideo)
    }

    /** Telecom callback: system answer prompt accepted — show the answered screen. */
    override fun onTelecomAnswered() {
        // Routes a system answer through the same path as the on-screen button. The started guard
        // ignores answers after the call began.
        runOnUiThread {
            if (!started && !isCaller && !ending) acceptIncoming()
        }
    }

    /** Telecom callback: system hang-up / remote termination — tear down, like endCall. */
    override fun onTelecomDisconnect() {
        // Before answer this declines; afterwards it hangs up. The ending guard stops a second
        // teardown when the app itself ended Telecom.
        runOnUiThread {
            if (ending) return@runOnUiThread
            if (!isCaller && !accepted) declineIncoming() else endCall()
        }
    }

    /** Telecom callback: the system held or resumed the call. */
    override fun onTelecomHold(held: Boolean) {
        runOnUiThread { setHold(held) }
    }

    /** Mirror a system/UI mute verdict without echoing it back to Telecom. */
    override fun onTelecomMuted(muted: Boolean) {
        // In 1:1 calls the Telecom mute becomes the local muted flag. In group calls the speaker
        // listener owns muted, so only telecomMuted changes.
        runOnUiThread {
            telecomMuted = muted
            if (!isGroup) this.muted = muted
            applyRoomMicPolicy()
        }
    }

    /**
     * The speaker button looks active when the current route label starts with "Speaker". For
     * example, a video call reported on "Earpiece" with "Speaker" available is moved to speaker
     * once.
     */
    override fun onTelecomRoute(current: String, available: List<String>) {
        runOnUiThread {
            audioRouteLabel = current
            refreshConnectionInfo()
            binding.toggleSpeakerBtn.alpha = if (current.startsWith("Speaker")) 1f else 0.6f
            // Video and group calls move from earpiece to speaker once.
            if ((isVideo || isGroup) && !speakerRequested &&
                current == "Earpiece" && available.contains("Speaker")) {
                speakerRequested = true
                telecom?.routeToSpeaker()
            }
        }
    }

    /**
     * When Telecom is not registered, the default speakerphone choice is reapplied directly,
     * unless the automatic speaker move already happened.
     */
    override fun onTelecomState(registered: Boolean, label: String) {
        runOnUiThread {
            telecomLabel = label
            if (!registered) {
                audioManager?.let {
                    if (!speakerRequested) it.isSpeakerphoneOn = isVideo || isGroup
                }
            }
            refreshConnectionInfo()
        }
    }

    /** Local Hold/Resume: applies the effective hold, then informs Telecom. */
    private fun requestLocalHold(held: Boolean) {
        if (ending || !started) return
        val focusHold = focusHoldGuard.setIntentionalHold(held)
        setHold(focusHold)
        if (held) telecom?.hold()
        else {
            if (!focusHold) telecom?.resume()
        }
    }

    /** Single writer of [onHold]; applies hold/resume to local and remote media. */
    private fun setHold(held: Boolean) {
        // The only writer of onHold. Resume needs the session registry to activate this room. Hold
        // disables the microphone (applyRoomMicPolicy reads onHold), local video and all remote
        // receivers. A hold refused by the registry ends the call.
        if (onHold == held || ending) return
        if (!held && !MFAHCallSessionRegistry.activate(roomId)) {
            Log.w("MFAHCalls", "Resume denied: active media owned by another room")
            return
        }
        onHold = held
        if (held) {
            applyRoomMicPolicy()
            videoTrack?.setEnabled(false)
            links.values.forEach { it.setRemoteMediaEnabled(false) }
            if (!MFAHCallSessionRegistry.hold(roomId)) {
                Log.e("MFAHCalls", "Hold rejected by session registry; ending unsafe session")
                endCall()
                return
            }
            lifecycleController.hold()
        } else {
            lifecycleController.activate()
            applyRoomMicPolicy()
            videoTrack?.setEnabled(!cameraOff)
            links.values.forEach { it.setRemoteMediaEnabled(true) }
        }
        // While holding, the status text shows hold; after resume, the connected text returns only
        // if the call had connected.
        if (held) {
            binding.callStatusText.text = "On hold (another call is active)"
        } else if (connectedAt != 0L) binding.callStatusText.text = if (isGroup) "In call" else "Connected"
    }

    private fun requestCallAudioFocus(am: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener)
                .build()
            focusRequest = req
            am.requestAudioFocus(req)
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    private fun abandonCallAudioFocus(am: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandon the exact AudioFocusRequest built at request time.
            focusRequest?.let { am.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION") am.abandonAudioFocus(focusListener)
        }
    }

    /**
     * Reconnects only mid-call on a real change to a label not starting with "Offline". For
     * example, "Wi-Fi" then "Cellular" after connecting triggers a reconnect, but the first label
     * reported never does.
     */
    private fun onNetworkChanged(label: String) {
        val previous = networkLabel; networkLabel = label; refreshConnectionInfo()
        val first = firstNetworkLabel; firstNetworkLabel = false
        if (!first && connectedAt != 0L && previous != label && !label.startsWith("Offline")) {
            binding.callStatusText.text = "Network changed - reconnecting..."
            reconnectOneToOne("Network changed")
        }
    }

    /**
     * Only the caller restarts ICE, by sending a restart offer, with at most one restart per 6 s.
     * Both sides arm a 30 s check that ends the call if ICE is still down.
     */
    private fun reconnectOneToOne(reason: String) {
        if (isGroup || ending || isFinishing) return
        Log.d("WebRTC", "ICE restart requested: $reason")
        if (isCaller) {
            // Six-second debounce between ICE restarts.
            val now = System.currentTimeMillis()
            if (now - lastRestartAt < 6000L) return
            lastRestartAt = now
            restartAttempts++
            links.values.firstOrNull()?.offer(true)
        }
        // Each request re-arms the check. The marker turns every older pending check into a no-op.
        val marker = ++reconnectMarker
        ui.postDelayed({
            if (marker == reconnectMarker && iceStillDown && !ending && !isFinishing) {
                Toast.makeText(this, "Connection lost", Toast.LENGTH_LONG).show(); endCall()
            }
        }, 30000)
    }

    // ---- end --------------------------------------------------------------

    private fun endCall() {
        // Latched so repeat calls do nothing. Group calls only leave, so the room stays up for
        // others, while a 1:1 call is ended on the server unless it already reached a terminal
        // status.
        if (ending) return
        ending = true
        telecom?.end(android.telecom.DisconnectCause.LOCAL)
        if (isGroup) {
            repo.leaveGroupCall(roomId)
        } else if (!terminalSeen) {
            // The whole 1:1 call ends.
            repo.updateCallStatus(roomId, "ENDED")
        }
        // else: the call already reached a terminal status.
        CallNotificationHelper.cancelNotification(this, roomId)
        finish()
    }

    // ---- adaptive layout --------------------------------------------------

    /**
     * Caps both bottom panels at call_panel_max so landscape or wide screens keep
     * the phone-width panel layout instead of stretching edge to edge.
     */
    private fun applyPanelWidth() {
        // A value of 0 or less leaves the panels at their layout widths.
        val cap = resources.getDimensionPixelSize(R.dimen.call_panel_max)
        if (cap <= 0) return
        for (p in arrayOf(binding.controlsPanel, binding.incomingPanel)) {
            val lp = p.layoutParams
            lp.width = cap
            p.layoutParams = lp
        }
    }

    /** Network + relay route line. `routeLabel` comes from WebRTC stats. */
    private var routeLabel = ""
    private var telecomLabel = "Android Telecom: starting..."
    private var audioRouteLabel = ""
    /**
     * The route label prefers the measured route from pollRoute, then whether TURN was configured,
     * then STUN only.
     */
    private fun refreshConnectionInfo() {
        val relay = when {
            routeLabel.isNotBlank() -> routeLabel
            turnConfigured -> "TURN relay available"
            else -> "STUN only (no TURN relay configured)"
        }
        binding.networkText.text = "Network: ${networkLabel.ifBlank { "checking..." }}"
        binding.telecomText.text = telecomLabel + if (audioRouteLabel.isNotBlank()) "  |  Audio: $audioRouteLabel" else ""
        binding.routeText.text = "MFAH internet call (not carrier/PSTN) \u00b7 $relay"
    }

    /**
     * Runs once per screen. Later CONNECTED events return early, so the timer starts once and
     * Telecom is told active only by the caller.
     */
    private fun markConnected() {
        if (connectedAt != 0L) return
        lifecycleController.activate()
        connectedAt = System.currentTimeMillis()
        restartAttempts = 0
        if (isCaller) telecom?.active()
        // Ticks every second until the screen finishes or onDestroy clears the handler. For
        // example, 125 s elapsed shows "02:05".
        ui.post(object : Runnable {
            override fun run() {
                if (isFinishing) return
                val s = (System.currentTimeMillis() - connectedAt) / 1000
                binding.callTimerText.text = String.format("%02d:%02d", s / 60, s % 60)
                // Poll the relay route once per five seconds, 1-to-1 only.
                if (!isGroup && s % 5 == 0L) links.values.firstOrNull()?.pollRoute()
                ui.postDelayed(this, 1000)
            }
        })
    }

    /**
     * Works only with a CameraVideoCapturer. On success the local preview mirror follows whether
     * the new camera faces front.
     */
    private fun switchCamera() {
        val cam = capturer as? CameraVideoCapturer ?: return
        cam.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFront: Boolean) {
                frontCamera = isFront
                runOnUiThread { this@CallActivity.binding.localVideoView.setMirror(isFront) }
            }

            override fun onCameraSwitchError(error: String?) {
                runOnUiThread { Toast.makeText(this@CallActivity, "Camera switch failed", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * In group rooms, a user who may not speak loses local consent and stays muted. If the user
     * may speak and is self-muted or already consenting, consent becomes roomMicSelfMuted and the
     * stored preference toggles. Otherwise consent is granted locally only. Outside rooms, mute
     * simply flips.
     */
    private fun toggleMute() {
        // Group rooms: the microphone follows the room's speaker policy.
        if (isGroup && roomGroupId.isNotBlank()) {
            val canSpeak = me == roomHostId || roomMicRole == "speaker" ||
                roomMicRole == "cohost"
            if (!canSpeak || roomHostMuted || (roomMutedAll && me != roomHostId)) {
                roomMicLocalConsent = false
                applyRoomMicPolicy()
                Toast.makeText(
                    this,
                    "Microphone restricted. Ask the host to bring you on stage.",
                    Toast.LENGTH_LONG,
                ).show()
                return
            }
            if (roomMicSelfMuted || roomMicLocalConsent) {
                // Example: while self-muted, consent becomes true (the user is unmuting); while
                // not self-muted but consenting, it becomes false (the user is muting).
                roomMicLocalConsent = roomMicSelfMuted
                applyRoomMicPolicy()
                MFAHRoomSpeakerController(this, roomGroupId).toggleMyMicPreference()
            } else {
                roomMicLocalConsent = true
                applyRoomMicPolicy()
            }
            return
        }
        muted = !muted
        applyRoomMicPolicy()
        binding.toggleMicBtn.alpha = if (muted) 0.4f else 1f
    }

    /**
     * Outside group rooms, roomAllows is always true. In rooms every condition must hold, and the
     * host is exempt from muteAll. The track is enabled only when not held, not muted by Telecom
     * or locally, and the room allows it.
     */
    private fun applyRoomMicPolicy() {
        val roomAllows = if (!isGroup || roomGroupId.isBlank()) true else {
            val amHost = me == roomHostId
            val canSpeak = amHost || roomMicRole == "cohost" || roomMicRole == "speaker"
            roomPolicyAvailable && speakerPolicyAvailable && canSpeak && roomMicLocalConsent &&
                !roomMicSelfMuted && !roomHostMuted && (!roomMutedAll || amHost)
        }
        audioTrack?.setEnabled(!onHold && !telecomMuted && !muted && roomAllows)
        if (isGroup && roomGroupId.isNotBlank()) {
            binding.toggleMicBtn.alpha = if (!telecomMuted && !muted && roomAllows) 1f else 0.4f
        }
    }

    /**
     * Two listeners feed the mic policy. The room doc gives the host (activeHostId when nonblank,
     * else creatorId) and muteAll; this user's speakerStates doc gives role and mute flags. Errors
     * or a missing room doc force the microphone off.
     */
    private fun listenToRoomMicPolicy() {
        val roomRef = db.collection("rooms").document(roomGroupId)
        registrations += roomRef.addSnapshotListener { snap, err ->
            if (err != null || snap == null || !snap.exists()) {
                roomPolicyAvailable = false
                roomMicLocalConsent = false
                roomMicSelfMuted = true
                muted = true
                applyRoomMicPolicy()
                return@addSnapshotListener
            }
            roomPolicyAvailable = true
            val effectiveHost = snap.getString("activeHostId")?.takeIf { it.isNotBlank() }
                ?: snap.getString("creatorId").orEmpty()
            roomHostId = effectiveHost
            roomMutedAll = snap.getBoolean("muteAll") == true
            if (roomMutedAll && me != roomHostId) roomMicLocalConsent = false
            applyRoomMicPolicy()
        }
        // A missing speakerStates doc is not an error, but it leaves speakerPolicyAvailable false,
        // the role "audience" and selfMuted true, so the microphone stays off.
        registrations += roomRef.collection("speakerStates").document(me)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    speakerPolicyAvailable = false
                    roomMicLocalConsent = false
                    roomMicSelfMuted = true
                    muted = true
                    applyRoomMicPolicy()
                    return@addSnapshotListener
                }
                speakerPolicyAvailable = snap != null && snap.exists()
                roomMicRole = snap?.getString("role") ?: "audience"
                roomMicSelfMuted = snap?.getBoolean("selfMuted") ?: true
                roomHostMuted = snap?.getBoolean("hostMuted") == true
                // Any state that forbids speaking withdraws local consent, so the user must tap
                // again after being allowed back.
                if (roomHostMuted || roomMicSelfMuted ||
                    (roomMicRole !in listOf("speaker", "cohost") && me != roomHostId)
                ) roomMicLocalConsent = false
                // In group rooms the server's self-mute state overrides any local mute toggle.
                muted = roomMicSelfMuted
                applyRoomMicPolicy()
            }
    }

    /**
     * Group cameras follow the same stage rule as the microphone. A blocked toggle leaves
     * cameraOff unchanged.
     */
    private fun toggleCamera() {
        if (isGroup && !isCurrentStageVideoAllowed()) {
            Toast.makeText(this, "Only the host or an accepted speaker can enable a camera", Toast.LENGTH_LONG).show()
            return
        }
        cameraOff = !cameraOff
        videoTrack?.setEnabled(!(onHold || cameraOff))
        binding.localVideoView.visibility = if (cameraOff) View.INVISIBLE else View.VISIBLE
        binding.toggleVideoBtn.alpha = if (cameraOff) 0.4f else 1f
    }

    private fun isCurrentStageVideoAllowed(): Boolean =
        !isGroup || roomGroupId.isBlank() || me == roomHostId || roomMicRole == "speaker" || roomMicRole == "cohost"

    /**
     * When Telecom handles the press by cycling the route, the speakerphone is not touched here.
     */
    private fun toggleSpeaker() {
        // Telecom cycles the route when it can; otherwise toggle the speakerphone.
        if (telecom?.cycleRoute() == true) return
        val am = audioManager ?: return
        am.isSpeakerphoneOn = !am.isSpeakerphoneOn
        binding.toggleSpeakerBtn.alpha = if (am.isSpeakerphoneOn) 1f else 0.5f
    }

    /**
     * Returns the existing link for a remote id or builds one, and a build that throws stores
     * nothing.
     */
    private fun linkFor(remoteId: String): PeerLink = links.getOrPut(remoteId) { PeerLink(remoteId) }

    /**
     * Events carry a registryId rather than a remote uid. Events from a link that has been removed
     * and replaced therefore match no entry and are dropped.
     */
    private fun handleIceEvent(peerId: String, event: MFAHCallIceEvents.Event) {
        if (ending || isFinishing || isDestroyed) return
        links.values.firstOrNull { it.registryId == peerId }?.handleIceEvent(event)
    }

    /**
     * One PeerConnection per remote side. registryId is unique per instance, and connectionId
     * names the negotiation session used to match group offers, answers and candidates.
     */
    private inner class PeerLink(val remoteId: String) {
        val registryId = UUID.randomUUID().toString()
        @Volatile private var closed = false
        @Volatile private var remoteSet = false
        @Volatile private var lastRemoteSdp: String? = null
        /**
         * Starts random on each link. The offerer sends it, and the answering side adopts the
         * sender's id in handleOffer, so both ends use the same id.
         */
        var connectionId = UUID.randomUUID().toString()
        /**
         * Candidates received before a remote description is set wait here. The lock is needed
         * because SDP callbacks and signaling listeners may run on different threads.
         */
        private val pending = ArrayList<IceCandidate>()
        val pc: PeerConnection
        private lateinit var connectionOwner: MFAHWebRtcPeerOwner
        private var renderer: SurfaceViewRenderer? = null
        private var remoteVideo: VideoTrack? = null

        /**
         * Video reception is requested for video and group calls. A 1:1 voice call offers audio
         * only.
         */
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(
                if (isVideo || isGroup) {
                    MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true")
                } else {
                    MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false")
                },
            )
        }

        /**
         * Uses unified plan, and gathers candidates continually so new ones are produced after a
         * network change.
         */
        init {
            val rtc = PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            }
            pc = factory!!.createPeerConnection(rtc, object : PeerConnection.Observer {
                override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit

                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                    if (state != null) iceDispatcher.dispatch(registryId, state)
                }

                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit

                override fun onIceCandidate(candidate: IceCandidate?) {
                    if (candidate == null || closed) return
                    // Group candidates carry the link's connectionId so the receiver can route or
                    // buffer them; 1:1 candidates send an empty id.
                    repo.sendIceCandidate(roomId, me, remoteId, candidate, if (isGroup) connectionId else "", isGroup)
                }

                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit

                override fun onAddStream(stream: MediaStream?) = Unit

                override fun onRemoveStream(stream: MediaStream?) = Unit

                override fun onDataChannel(channel: DataChannel?) = Unit

                override fun onRenegotiationNeeded() = Unit

                // Only video tracks need a renderer; remote audio plays from its track. The
                // renderer is attached on the UI thread unless the link has closed.
                override fun onTrack(transceiver: RtpTransceiver?) {
                    val track = transceiver?.receiver?.track()
                    if (track is VideoTrack) runOnUiThread { if (!closed) attachRemoteVideo(track) }
                }
            }) ?: throw IllegalStateException("PeerConnection could not be created")
            connectionOwner = MFAHWebRtcPeerOwner(roomId, registryId, pc)
            try {
                // If registration fails or adding a track throws, the connection is released and
                // the error rethrown. linkFor then stores nothing.
                check(peerRegistry.register(registryId) { }) { "Duplicate peer connection registration" }
                audioTrack?.let { pc.addTrack(it, listOf("mfah_stream")) }
                videoTrack?.let { pc.addTrack(it, listOf("mfah_stream")) }
            } catch (error: Exception) {
                runCatching { peerRegistry.remove(registryId) }
                connectionOwner.close()
                throw error
            }
        }

        fun handleIceEvent(event: MFAHCallIceEvents.Event) {
            if (closed || ending || isFinishing || isDestroyed) return
            // Recorded before the switch so delayed checks see the link as down.
            if (event == MFAHCallIceEvents.Event.DISCONNECTED || event == MFAHCallIceEvents.Event.FAILED) iceStillDown = true
            when (event) {
                MFAHCallIceEvents.Event.CONNECTED ->
                    run {
                        // The first CONNECTED starts the timer through markConnected. In 1:1 calls
                        // the status shows "Connected" unless the call is held.
                        iceStillDown = false; answered = true; markConnected(); if (!isGroup && !onHold) binding.callStatusText.text = "Connected"
                    }

                // In a group, the failed link is dropped and closed, and after 2 s it is rebuilt
                // only if the peer is still joined, has no newer link, and this side is the
                // offerer.
                MFAHCallIceEvents.Event.FAILED ->
                    if (isGroup) {
                        // Only clean up while this link still owns the peer's slot,
                        // so a stale link never removes its replacement.
                        val owner = this
                        if (links[remoteId] === owner) {
                            links.remove(remoteId)
                            earlyGroupCandidates.keys.removeAll { it.first == owner.remoteId }
                            close()
                            Toast.makeText(this@CallActivity, "Reconnecting participant...", Toast.LENGTH_SHORT).show()
                            ui.postDelayed({
                                if (!ending && !isFinishing && !isDestroyed && owner.remoteId in currentGroupPeers && owner.remoteId !in links && me > owner.remoteId) linkFor(owner.remoteId).offer(false)
                            }, 2000)
                        }
                    } else if (connectedAt != 0L && restartAttempts < MAX_ICE_RESTARTS) reconnectOneToOne("Connection lost") else {
                        // In 1:1, a failure before the first connection, or after MAX_ICE_RESTARTS
                        // restarts, ends the call.
                        Toast.makeText(
                            this@CallActivity,
                            "Connection failed",
                            Toast.LENGTH_LONG,
                        ).show(); endCall()
                    }

                // A 1:1 disconnect waits 4 s and reconnects only if ICE is still down, so brief
                // drops recover on their own.
                MFAHCallIceEvents.Event.DISCONNECTED ->
                    if (!isGroup) {
                        binding.callStatusText.text = "Reconnecting..."; ui.postDelayed({ if (connectedAt != 0L && !ending && iceStillDown) reconnectOneToOne("Disconnected") }, 4000)
                    }

                else -> Unit
            }
        }

        /**
         * 1:1 calls reuse the shared remote view. Group calls add a new grid cell; for example, a
         * 1080 px wide screen gives 540 x 720 cells.
         */
        fun attachRemoteVideo(track: VideoTrack) {
            val egl = eglBase ?: return
            val target = if (!isGroup) {
                binding.remoteVideoView
            } else {
                SurfaceViewRenderer(this@CallActivity).also {
                    it.init(egl.eglBaseContext, null)
                    it.setEnableHardwareScaler(true)
                    val cell = (resources.displayMetrics.widthPixels) / 2
                    binding.groupGrid.addView(it, GridLayout.LayoutParams().apply {
                        width = cell
                        height = cell * 4 / 3
                    })
                }
            }
            renderer = target
            remoteVideo = track
            track.addSink(target)
        }

        /**
         * Turns every received track on or off for hold, including the remote video track.
         */
        fun setRemoteMediaEnabled(enabled: Boolean) {
            pc.receivers.forEach { it.track()?.setEnabled(enabled) }
            remoteVideo?.setEnabled(enabled)
        }

        /**
         * Finds the nominated, succeeded candidate-pair in the stats. If either end's candidate
         * type is "relay", the route is labelled as TURN; otherwise it is labelled direct.
         */
        fun pollRoute() {
            if (closed) return
            val owner = this
            pc.getStats { report ->
                val stats = report.statsMap
                val pair = stats.values.firstOrNull {
                    it.type == "candidate-pair" && it.members["nominated"] == true && it.members["state"] == "succeeded"
                } ?: return@getStats
                fun kind(id: Any?): String? = (stats[id as? String]?.members?.get("candidateType") as? String)
                val relayed = kind(pair.members["localCandidateId"]) == "relay" || kind(pair.members["remoteCandidateId"]) == "relay"
                runOnUiThread { if (!owner.closed && !ending && !isFinishing) { routeLabel = if (relayed) "Relayed via TURN" else "Direct peer-to-peer"; refreshConnectionInfo() } }
            }
        }

        /**
         * A restart offer copies the base constraints and adds IceRestart, leaving the shared
         * constraints object unchanged.
         */
        fun offer(iceRestart: Boolean = false) {
            val c = if (!iceRestart) {
                constraints
            } else {
                MediaConstraints().apply {
                    mandatory.addAll(constraints.mandatory)
                    mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
                }
            }
            pc.createOffer(object : SdpAdapter() {
                override fun onCreateSuccess(p0: SessionDescription) {
                    pc.setLocalDescription(object : SdpAdapter() {
                        override fun onSetSuccess() {
                            // The offer is sent only after it has been set as the local
                            // description.
                            repo.sendSignal(roomId, me, remoteId, "OFFER", p0.description, if (isGroup) connectionId else "", isGroup)
                        }
                    }, p0)
                }
            }, c)
        }

        /**
         * The same SDP is ignored when it arrives twice. Once negotiated, a group link rejects
         * offers with a different connectionId. Adopting a new id drains any candidates buffered
         * for it.
         */
        fun handleOffer(sdp: String, incomingConnectionId: String = "") {
            if (closed || sdp == lastRemoteSdp) return
            if (isGroup && remoteSet && incomingConnectionId != connectionId) {
                Log.w("MFAHCalls", "Ignoring offer for different active group session")
                return
            }
            if (isGroup && incomingConnectionId.isNotBlank()) {
                connectionId = incomingConnectionId
                earlyGroupCandidates.remove(remoteId to connectionId)?.forEach { addCandidate(it) }
            }
            // Recorded before the asynchronous apply, so a duplicate delivery during the apply is
            // ignored.
            lastRemoteSdp = sdp
            pc.setRemoteDescription(object : SdpAdapter() {
                override fun onSetSuccess() {
                    markRemoteSet()
                    pc.createAnswer(object : SdpAdapter() {
                        override fun onCreateSuccess(answer: SessionDescription) {
                            pc.setLocalDescription(object : SdpAdapter() {
                                override fun onSetSuccess() {
                                    repo.sendSignal(roomId, me, remoteId, "ANSWER", answer.description, if (isGroup) connectionId else "", isGroup)
                                }
                            }, answer)
                        }
                    }, constraints)
                }
            }, SessionDescription(SessionDescription.Type.OFFER, sdp))
        }

        /**
         * The answer is recorded before applying so duplicates are ignored. Buffered candidates
         * are flushed once it is set.
         */
        fun handleAnswer(sdp: String) {
            if (closed || sdp == lastRemoteSdp) return
            lastRemoteSdp = sdp
            pc.setRemoteDescription(object : SdpAdapter() {
                override fun onSetSuccess() {
                    markRemoteSet()
                }
            }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
        }

        /**
         * Takes the buffer under the lock, then adds candidates outside it. A link closed in the
         * meantime skips them.
         */
        private fun markRemoteSet() {
            if (closed) return
            val drained: List<IceCandidate>
            synchronized(pending) {
                remoteSet = true; drained = pending.toList(); pending.clear()
            }
            drained.forEach { if (!closed) pc.addIceCandidate(it) }
        }

        /**
         * The remoteSet check and the buffering happen under one lock, so no candidate can slip
         * between them and be lost.
         */
        fun addCandidate(c: IceCandidate) {
            if (closed) return
            synchronized(pending) {
                if (!remoteSet) {
                    pending.add(c); return
                }
            }
            pc.addIceCandidate(c)
        }

        /**
         * Does nothing after the first call. Group renderers are removed from the grid and
         * released here, while the shared 1:1 view is released in onDestroy.
         */
        fun close() {
            if (closed) return
            closed = true
            runCatching { remoteVideo?.let { track -> renderer?.let { track.removeSink(it) } } }
            if (isGroup) {
                renderer?.let {
                    runCatching { binding.groupGrid.removeView(it) }
                    runCatching { it.release() }
                }
            }
            runCatching { peerRegistry.remove(registryId) }
            runCatching { connectionOwner.close() }
            renderer = null; remoteVideo = null
        }
    }

    /**
     * Success callbacks do nothing by default. Any SDP create or set failure ends the whole call
     * on the UI thread.
     */
    private open inner class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(p0: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(p0: String?) {
            Log.e("MFAHCalls", "SDP creation failed: $p0")
            runOnUiThread {
                if (ending || isFinishing) return@runOnUiThread
                Toast.makeText(
                    this@CallActivity,
                    "Call setup failed",
                    Toast.LENGTH_LONG,
                ).show()
                endCall()
            }
        }

        override fun onSetFailure(p0: String?) {
            Log.e("MFAHCalls", "SDP configuration failed: $p0")
            runOnUiThread {
                if (ending || isFinishing) return@runOnUiThread
                Toast.makeText(
                    this@CallActivity,
                    "Call connection failed",
                    Toast.LENGTH_LONG,
                ).show()
                endCall()
            }
        }
    }

    /**
     * A screen that never gained room ownership releases only what it created itself: Telecom,
     * presence, timers, ringing, the network monitor and listeners. Otherwise teardown runs in
     * order: UI references, signaling, server status, links, lifecycle, media, service and
     * registries.
     */
    override fun onDestroy() {
        if (roomOwnership == null) {
            // Pre-admission failures/rejections never acquired the per-room
            // ownership handle, but they still acquired process-wide resources.
            telecom?.detachScreen()
            telecom?.end(android.telecom.DisconnectCause.LOCAL)
            telecom = null
            presence?.dismiss(); presence = null
            ui.removeCallbacksAndMessages(null)
            stopRinging()
            networkMonitor?.stop()
            if (roomId.isNotBlank()) registrations.close()
            super.onDestroy()
            return
        }
        // Phase 1 — detach UI-scoped references.
        if (roomId.isNotBlank()) telecom?.detachScreen()
        presence?.dismiss(); presence = null
        ui.removeCallbacksAndMessages(null)
        stopRinging()

        // Phase 2 — stop signaling before media teardown.
        if (roomId.isNotBlank()) {
            iceDispatcher.detach()
            iceDispatcher.close()
            registrations.close()
        }
        // Destroyed mid-call without endCall, and not for a config change: the group is left or
        // the 1:1 call ended so the other side is not left waiting.
        if (!ending && started && !terminalSeen && !isChangingConfigurations) {
            // Destroyed mid-call without ending: leave or end the call on the server.
            if (isGroup) {
                repo.leaveGroupCall(roomId)
            } else {
                repo.updateCallStatus(roomId, "ENDED")
            }
        }
        networkMonitor?.stop()
        telecom?.end(if (terminalSeen) android.telecom.DisconnectCause.REMOTE else android.telecom.DisconnectCause.LOCAL)
        // Every link is closed before the peer registry itself is closed below.
        links.values.toList().forEach { it.close() }
        links.clear()
        // Close the peer registry after all links are closed.
        if (roomId.isNotBlank()) peerRegistry.close()
        if (roomId.isNotBlank()) {
            lifecycleController.detachScreen()
            lifecycleController.end()
        }
        if (rtcReady) {
            binding.localVideoView.release()
            if (!isGroup) binding.remoteVideoView.release()
        }
        if (audioManager != null) {
            MFAHCallAudioOwner.release(roomId)
        }
        // Tells the foreground service to drop this room. A failure is only logged.
        if (roomId.isNotBlank()) {
            val removeIntent = Intent(this, CallForegroundService::class.java).apply {
                action = "com.raltefen.action.REMOVE_CALL_ROOM"
                putExtra("ROOM_ID", roomId)
            }
            try {
                startService(removeIntent)
            } catch (e: Exception) {
                Log.w("MFAHCalls", "Unable to unregister call room", e)
            }
        }
        CallNotificationHelper.cancelNotification(this, roomId)
        // The session registry entry and room ownership are released only by the screen that
        // created them.
        if (roomOwnership != null) {
            MFAHCallSessionRegistry.beginEnding(roomId)
            MFAHCallSessionRegistry.remove(roomId)
        }
        roomOwnership?.let { ownership ->
            ownership.detachScreen()
            ownership.beginEnding()
            ownership.close()
            MFAHCallRoomOwnershipRegistry.remove(roomId, ownership)
        }
        if (roomOwnership != null) {
            twoCallCoordinator.end(roomId)
            if (activeRoomId == roomId) activeRoomId = null
        }
        roomOwnership = null
        super.onDestroy()
    }

    companion object {
        /**
         * Number of caller ICE restarts allowed before a 1:1 FAILED event ends the call.
         */
        private const val MAX_ICE_RESTARTS = 3
        private const val PERMISSION_REQUEST_CODE = 123
        /**
         * Shared process-wide, so every call screen checks the same exclusive claim.
         */
        private val twoCallCoordinator: MFAHTwoCallCoordinator = MFAHCallState.coordinator

        /** Room id of the call currently running on this screen, if any. */
        @Volatile var activeRoomId: String? = null
        /**
         * Process-wide, so PeerConnectionFactory.initialize runs at most once.
         */
        private var factoryInitialized = false
        /**
         * STUN-only list used until, or instead of, a fetched configuration. It includes no TURN
         * relay.
         */
        private val FALLBACK_ICE = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        )
    }
}
