/*
 * Holds the WebRTC media objects and peer connections for one room and releases all of them
 * exactly once. Callers set the public fields and register connections. release closes and
 * disposes everything and clears the fields.
 */
package com.raltefen

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class MFAHCallMediaOwner(
    val roomId: String
) {
    init {
        require(roomId.isNotBlank()) {
            "Call room ID required"
        }
    }

    var factory: PeerConnectionFactory? = null
    var eglBase: EglBase? = null
    var videoSource: VideoSource? = null
    var textureHelper: SurfaceTextureHelper? = null
    var capturer: VideoCapturer? = null
    var videoTrack: VideoTrack? = null
    var audioSource: AudioSource? = null
    var audioTrack: AudioTrack? = null

    private val connections =
        mutableListOf<PeerConnection>()

    private var released = false

    @Synchronized
    fun register(
        connection: PeerConnection
    ) {
        // Registering after release throws IllegalStateException, so no connection can escape
        // disposal.
        check(!released) {
            "Media owner already released"
        }
        connections.add(connection)
    }

    @Synchronized
    fun unregister(
        connection: PeerConnection
    ) {
        connections.remove(connection)
    }

    @Synchronized
    fun release() {
        // Later calls do nothing, so nothing is disposed twice.
        if (released) return
        released = true

        // Each close and dispose runs in runCatching, so one failure does not stop the rest from
        // being released.
        connections.toList().forEach {
            runCatching { it.close() }
            runCatching { it.dispose() }
        }
        connections.clear()

        // Capture is stopped before the video track and source are disposed. The factory is
        // disposed before EglBase is released.
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }

        runCatching { videoTrack?.dispose() }
        runCatching { videoSource?.dispose() }
        runCatching { textureHelper?.dispose() }

        runCatching { audioTrack?.dispose() }
        runCatching { audioSource?.dispose() }

        runCatching { factory?.dispose() }
        runCatching { eglBase?.release() }

        // After release every field reads null.
        capturer = null
        videoTrack = null
        videoSource = null
        textureHelper = null
        audioTrack = null
        audioSource = null
        factory = null
        eglBase = null
    }
}
