// Stand-in for WebRTC's peer connection (org.webrtc; the native engine has no library for this JVM): offers and answers as SDP text listing the media sections, one loopback host candidate per connection, and ICE that connects two connections of this process once each holds the other's description and candidate; callbacks come on the main thread. No media is sent.
package org.webrtc

import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String) {
    override fun toString() = "$sdpMid:$sdpMLineIndex:$sdp"
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaStream internal constructor()

class DataChannel internal constructor()

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(val receiver: RtpReceiver)

class RTCStats internal constructor(val id: String, val type: String, val members: Map<String, Any>)

class RTCStatsReport internal constructor(val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class PeerConnection internal constructor(private val config: RTCConfiguration, private val events: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(uri: String) = Builder(listOf(uri))
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.PLAN_B
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onTrack(transceiver: RtpTransceiver?)
    }

    /** This connection's loopback port: its candidate names it, and the other side looks it up here. */
    private val port = nextPort.incrementAndGet()
    private var ufrag = newUfrag()
    private var version = 0
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private val senders = ArrayList<MediaStreamTrack>()
    private val remoteReceivers = LinkedHashMap<String, RtpReceiver>()
    private val remotePorts = LinkedHashSet<Int>()
    private var ice = IceConnectionState.NEW
    private var closed = false

    init { live[port] = this }

    val receivers: List<RtpReceiver> get() = remoteReceivers.values.toList()

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) {
        check(!closed) { "PeerConnection is closed" }
        senders += track
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (constraints.wants("IceRestart")) ufrag = newUfrag()
        val kinds = LinkedHashSet<String>()
        if (constraints.wants("OfferToReceiveAudio") || senders.any { it.kind() == "audio" }) kinds += "audio"
        if (constraints.wants("OfferToReceiveVideo") || senders.any { it.kind() == "video" }) kinds += "video"
        post { if (closed) observer.onCreateFailure("PeerConnection is closed") else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(kinds))) }
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        val offer = remote
        post {
            when {
                closed -> observer.onCreateFailure("PeerConnection is closed")
                offer?.type != SessionDescription.Type.OFFER -> observer.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.")
                else -> observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(kinds(offer.description))))
            }
        }
    }

    /**
     * Sets the description without reporting any signaling state, whereas WebRTC calls
     * onSignalingChange as the connection moves between stable and have-offer states; the same
     * holds for setRemoteDescription.
     */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        if (closed) return@post observer.onSetFailure("PeerConnection is closed")
        restarting(local, sdp)
        local = sdp
        observer.onSetSuccess()
        events.onIceGatheringChange(IceGatheringState.GATHERING)
        // Only this host candidate is produced and the configured ICE servers are never contacted,
        // whereas WebRTC also gathers server-reflexive and relay candidates from STUN and TURN
        // servers.
        events.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host ufrag $ufrag"))
        events.onIceGatheringChange(IceGatheringState.COMPLETE)
        check()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        val text = sdp.description
        when {
            closed -> return@post observer.onSetFailure("PeerConnection is closed")
            !text.startsWith("v=0") || field(text, "a=ice-ufrag:") == null -> return@post observer.onSetFailure("Failed to parse SessionDescription.")
            sdp.type == SessionDescription.Type.ANSWER && local?.type != SessionDescription.Type.OFFER ->
                return@post observer.onSetFailure("Failed to set remote answer sdp: Called in wrong state: stable")
        }
        restarting(remote, sdp)
        remote = sdp
        observer.onSetSuccess()
        for (kind in kinds(text)) {
            if (kind in remoteReceivers || "a=msid:$kind" !in text) continue
            val receiver = RtpReceiver(if (kind == "video") VideoTrack(UUID.randomUUID().toString()) else AudioTrack(UUID.randomUUID().toString()))
            remoteReceivers[kind] = receiver
            events.onTrack(RtpTransceiver(receiver))
        }
        check()
    }

    /**
     * WebRTC refuses a candidate before a remote description is set; here any candidate whose
     * sixth space-separated field parses as a port is taken at any time.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        val port = candidate.sdp.split(' ').getOrNull(5)?.toIntOrNull() ?: return false
        post { remotePorts += port; check() }
        return true
    }

    /**
     * Delivers only one candidate pair and its two candidates, or an empty report before
     * connection, while WebRTC's report also holds peer-connection, transport and track
     * statistics.
     */
    fun getStats(callback: RTCStatsCollectorCallback) {
        val peer = connectedPeer()
        post {
            val stats = if (peer == null) emptyMap() else mapOf(
                "P" to RTCStats("P", "candidate-pair", mapOf("nominated" to true, "state" to "succeeded", "localCandidateId" to "L", "remoteCandidateId" to "R")),
                "L" to RTCStats("L", "local-candidate", mapOf("candidateType" to "host", "port" to port)),
                "R" to RTCStats("R", "remote-candidate", mapOf("candidateType" to "host", "port" to peer.port))
            )
            callback.onStatsDelivered(RTCStatsReport(stats))
        }
    }

    fun close() {
        if (closed) return
        closed = true
        live.remove(port)
        setIce(IceConnectionState.CLOSED)
        // The other connection is told at once here, whereas in WebRTC the far side sees
        // DISCONNECTED only after its connectivity checks stop getting responses.
        live.values.filter { port in it.remotePorts }.forEach { peer -> post { peer.setIce(IceConnectionState.DISCONNECTED) } }
    }

    fun dispose() = close()

    /** The connection at a candidate port that holds this side's current description, once both descriptions are set. */
    private fun connectedPeer(): PeerConnection? {
        if (closed || local == null || remote == null) return null
        return remotePorts.mapNotNull { live[it] }.firstOrNull { peer ->
            peer.remote?.let { field(it.description, "a=ice-ufrag:") } == ufrag && peer.local != null
        }
    }

    private fun check() {
        val peer = connectedPeer() ?: return
        if (ice != IceConnectionState.CONNECTED) { setIce(IceConnectionState.CHECKING); setIce(IceConnectionState.CONNECTED) }
        if (peer.ice != IceConnectionState.CONNECTED && port in peer.remotePorts) post { peer.check() }
    }

    /** An ICE restart (new credentials on either side) checks the connection again. */
    private fun restarting(old: SessionDescription?, new: SessionDescription) {
        if (ice == IceConnectionState.CONNECTED && old != null && field(old.description, "a=ice-ufrag:") != field(new.description, "a=ice-ufrag:")) setIce(IceConnectionState.CHECKING)
    }

    private fun setIce(state: IceConnectionState) {
        if (ice == state) return
        ice = state
        events.onIceConnectionChange(state)
    }

    private fun sdp(kinds: Collection<String>): String = buildString {
        append("v=0\r\no=- $port ${++version} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        kinds.forEachIndexed { i, kind ->
            append("m=$kind 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:$i\r\na=ice-ufrag:$ufrag\r\n")
            if (senders.any { it.kind() == kind }) append("a=sendrecv\r\na=msid:$kind mfah_stream\r\n") else append("a=recvonly\r\n")
        }
    }

    private companion object {
        val nextPort = AtomicInteger(50000)
        val live = ConcurrentHashMap<Int, PeerConnection>()
        val main = Handler(Looper.getMainLooper())

        fun post(block: () -> Unit) { main.post(block) }
        fun newUfrag() = UUID.randomUUID().toString().take(8)
        fun kinds(sdp: String) = sdp.lines().filter { it.startsWith("m=") }.map { it.removePrefix("m=").substringBefore(' ') }
        fun field(sdp: String, prefix: String) = sdp.lines().firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix)?.trim()
    }
}
