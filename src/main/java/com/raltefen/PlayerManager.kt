/*
 * Plays one audio stream through a single MediaPlayer shared across the process. The first play
 * call builds the player, tags it as music and prepares it asynchronously; the prepared listener
 * starts playback and sets the flag that lets later play calls resume directly. stop releases the
 * player and clears the flag, so the next play builds a fresh one.
 */
package com.raltefen

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

object PlayerManager {
    private val STREAM_URL = System.getProperty("stream.example", "https://stream.example:9857") + "/"
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false

    fun play(context: Context) {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                setDataSource(STREAM_URL)
                setOnPreparedListener {
                    prepared = true
                    it.start()
                }
                setOnErrorListener { mp, _, _ ->
                    prepared = false
                    mp.release()
                    mediaPlayer = null
                    // Returning true marks the error handled, so the completion listener is not
                    // called.
                    true
                }
                prepareAsync()
            }
        } else if (prepared) {
            mediaPlayer?.start()
        }
    }

    fun pause() {
        if (mediaPlayer?.isPlaying == true) mediaPlayer?.pause()
    }

    fun stop() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
    }

    fun isPlaying(): Boolean = mediaPlayer?.isPlaying == true
}
