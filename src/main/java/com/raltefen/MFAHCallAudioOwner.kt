/*
 * Shares one audio session across any number of call rooms. The first room to acquire saves the
 * device's mode and speakerphone state, requests voice-call audio focus and switches to
 * communication mode, while later rooms only register their focus callback. Focus changes fan out
 * to every registered room's callback. The saved state is restored only when the last room
 * releases, and the public methods synchronize on the object.
 */
package com.raltefen

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

object MFAHCallAudioOwner {
    /**
     * Keyed by room id; insertion order sets the order in which callbacks run, and an empty map
     * means no session is held.
     */
    private val listeners = LinkedHashMap<String, (Int) -> Unit>()

    private var audioManager: AudioManager? = null

    private var focusRequest: AudioFocusRequest? = null

    private var originalMode = AudioManager.MODE_NORMAL
    private var originalSpeaker = false

    /**
     * Callbacks are copied under the lock and run outside it, so a callback may call acquire or
     * release; runCatching keeps one throwing callback from skipping the rest.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        val callbacks = synchronized(this) {
            listeners.values.toList()
        }

        callbacks.forEach { callback ->
            runCatching {
                callback(change)
            }
        }
    }

    @Synchronized
    fun acquire(
        roomId: String,
        am: AudioManager,
        onFocusChange: (Int) -> Unit,
    ) {
        if (roomId.isBlank()) return

        // A repeat acquire only swaps the callback and leaves the saved state and the focus
        // request untouched.
        if (roomId in listeners) {
            listeners[roomId] = onFocusChange
            return
        }

        if (listeners.isEmpty()) {
            audioManager = am
            originalMode = am.mode
            originalSpeaker = am.isSpeakerphoneOn

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request = AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN,
                )
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .setOnAudioFocusChangeListener(focusListener)
                    .build()

                focusRequest = request
                am.requestAudioFocus(request)
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN,
                )
            }

            am.mode = AudioManager.MODE_IN_COMMUNICATION
        }

        listeners[roomId] = onFocusChange
    }

    @Synchronized
    fun release(roomId: String): Boolean {
        // Returns false for an unknown room or while other rooms remain; for example, with two
        // rooms held, releasing one returns false.
        if (listeners.remove(roomId) == null || listeners.isNotEmpty()) {
            return false
        }

        val am = audioManager

        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let { request ->
                    am.abandonAudioFocusRequest(request)
                }
            } else {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(focusListener)
            }

            am.mode = originalMode
            am.isSpeakerphoneOn = originalSpeaker
        }

        focusRequest = null
        audioManager = null

        return true
    }

    @Synchronized
    fun hasOtherRooms(roomId: String): Boolean {
        return listeners.keys.any { it != roomId }
    }
}
