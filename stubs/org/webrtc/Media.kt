// Stand-in for the WebRTC media side (org.webrtc; its engine is native code with no library for this JVM): the factory, EGL handle, sources, tracks with their enabled state and sinks, a camera capturer over the platform CameraManager's cameras, and the renderer view; no frame is captured, encoded or drawn.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.AttributeSet
import android.view.SurfaceView

interface EglBase {
    class Context internal constructor()

    val eglBaseContext: Context
    fun release()

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = Context()
            override fun release() = Unit
        }
    }
}

class DefaultVideoEncoderFactory(sharedContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

class DefaultVideoDecoderFactory(sharedContext: EglBase.Context?)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory: MutableList<KeyValuePair> = ArrayList()

    internal fun wants(key: String) = mandatory.any { it.key == key && it.value == "true" }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Options

    class Builder internal constructor() {
        fun setOptions(options: Options?) = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory?) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory?) = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    private var disposed = false

    fun createAudioSource(constraints: MediaConstraints?) = AudioSource().also { check(!disposed) }
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id).also { check(!disposed) }
    fun createVideoSource(isScreencast: Boolean) = VideoSource().also { check(!disposed) }
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id).also { check(!disposed) }
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(configuration, observer)

    fun dispose() { disposed = true }

    companion object {
        private var initialized = false

        @JvmStatic fun builder() = Builder()
        @JvmStatic fun initialize(options: InitializationOptions) { initialized = true }
    }
}

open class MediaSource internal constructor() {
    var disposed = false
        private set

    fun dispose() { disposed = true }
}

class AudioSource internal constructor() : MediaSource()

/**
 * Declares no methods here, while WebRTC's CapturerObserver declares callbacks for capture start,
 * capture stop and each captured frame.
 */
interface CapturerObserver

class VideoSource internal constructor() : MediaSource() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

/**
 * Declares no onFrame method here, unlike WebRTC's VideoSink, so a sink added to a track is only
 * kept in the track's set.
 */
interface VideoSink

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    private var enabled = true
    var disposed = false
        private set

    fun id() = id
    fun kind() = kind
    fun enabled() = enabled
    /**
     * Works the same after dispose here, while WebRTC throws IllegalStateException for a disposed
     * track; this stub also always returns true.
     */
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    open fun dispose() { disposed = true }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    val sinks = LinkedHashSet<VideoSink>()

    fun addSink(sink: VideoSink) { sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() = Unit

    companion object {
        /**
         * Always returns a helper here, whereas WebRTC's create returns null when it cannot set up
         * its thread or texture.
         */
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper()
    }
}

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }

    fun switchCamera(handler: CameraSwitchHandler?)
}

/** The cameras the platform's CameraManager lists. */
class Camera2Enumerator(context: Context) {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    val deviceNames: Array<String> get() = manager.cameraIdList

    fun isFrontFacing(deviceName: String) =
        manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

    fun createCapturer(deviceName: String, eventsHandler: Any?): CameraVideoCapturer = Capturer(this, deviceName)

    private class Capturer(private val cameras: Camera2Enumerator, private var device: String) : CameraVideoCapturer {
        /** Width, height and rate of the running capture, or null when stopped. */
        var format: Triple<Int, Int, Int>? = null
        private var initialized = false

        override fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?) { initialized = true }
        override fun startCapture(width: Int, height: Int, framerate: Int) {
            check(initialized) { "This capturer is not initialized" }
            format = Triple(width, height, framerate)
        }
        override fun stopCapture() { format = null }
        override fun dispose() { format = null }
        override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
            val names = cameras.deviceNames
            if (names.size < 2) return handler?.onCameraSwitchError("No camera to switch to.") ?: Unit
            device = names[(names.indexOf(device) + 1) % names.size]
            handler?.onCameraSwitchDone(cameras.isFrontFacing(device))
        }
    }
}

class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs), VideoSink {
    var initialized = false
        private set
    var mirror = false
        private set

    fun init(sharedContext: EglBase.Context?, rendererEvents: Any?) { initialized = true }
    fun setMirror(mirror: Boolean) { this.mirror = mirror }
    /**
     * Ignored here; WebRTC's renderer fixes the surface size to the frame size when this is on.
     */
    fun setEnableHardwareScaler(enabled: Boolean) = Unit
    fun release() { initialized = false }
}
