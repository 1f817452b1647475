/*
 * Owns one ExoPlayer for reel playback and logs its behaviour under a single tag. select loads and
 * prepares a new media item only when the reel's ID or URL changes; otherwise it only sets whether
 * playback should run. The diagnostics listener tags each log line with the selected reel and its
 * origin, taken from the shared selection fields. release removes the listener and frees the
 * player, so it should be the last call.
 */
package com.raltefen

import android.content.Context
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

class LocalReelsPlaybackOwner(context: Context) : ReelsPlaybackOwner {
    private companion object {
        const val TAG = "MFAH_REELS_PLAYER"
    }

    /**
     * applicationContext keeps the player from holding an Activity. The false flag means the
     * player does not manage audio focus itself. Handling audio becoming noisy pauses playback
     * when the output route drops, such as when headphones are unplugged.
     */
    override val player: Player = ExoPlayer.Builder(context.applicationContext)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            false
        )
        .setHandleAudioBecomingNoisy(true)
        .build()

    /**
     * These two fields are read only for change detection in select and for the log identity.
     */
    private var selectedReel: Reel? = null
    private var selectedOrigin: String = "unknown"
    /**
     * This listener only logs and never changes the player's state.
     */
    private val diagnostics = object : Player.Listener {
        // onEvents runs once per batch of events, so each line is a snapshot taken after the whole
        // batch.
        override fun onEvents(player: Player, events: Player.Events) {
            // Known states map to names, and any other value is printed as its raw number.
            val playbackState = when (player.playbackState) {
                Player.STATE_IDLE -> "IDLE"
                Player.STATE_BUFFERING -> "BUFFERING"
                Player.STATE_READY -> "READY"
                Player.STATE_ENDED -> "ENDED"
                else -> player.playbackState.toString()
            }
            Log.d(
                TAG,
                "state $playbackState ${identity()} playWhenReady=${player.playWhenReady} isPlaying=${player.isPlaying} suppression=${player.playbackSuppressionReason} positionMs=${player.currentPosition} durationMs=${player.duration}"
            )
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e(TAG, "error ${identity()} url=${selectedReel?.videoUrl} code=${error.errorCodeName} message=${error.message}", error)
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Every track in every group is logged, including unselected and unsupported ones,
            // which shows why a reel may play without video or sound.
            tracks.groups.forEach { group ->
                repeat(group.length) { index ->
                    val format = group.getTrackFormat(index)
                    Log.d(
                        TAG,
                        "format ${identity()} selected=${group.isTrackSelected(index)} supported=${group.isTrackSupported(index)} sampleMime=${format.sampleMimeType} containerMime=${format.containerMimeType} codecs=${format.codecs} size=${format.width}x${format.height}"
                    )
                }
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            Log.d(TAG, "videoSize ${identity()} ${videoSize.width}x${videoSize.height}")
        }

        override fun onRenderedFirstFrame() {
            Log.d(TAG, "firstFrame ${identity()} url=${selectedReel?.videoUrl}")
        }
    }

    init {
        player.addListener(diagnostics)
        // With a single media item, REPEAT_MODE_ALL loops the current reel.
        player.repeatMode = Player.REPEAT_MODE_ALL
    }

    private fun identity(): String {
        val reel = selectedReel
        // An empty soundTitle falls back to songTitle. With no selection, id and title print as
        // null.
        val title = reel?.soundTitle?.ifEmpty { reel.songTitle }
        return "id=${reel?.id} title=$title origin=$selectedOrigin player=${System.identityHashCode(player)}"
    }

    override fun select(reel: Reel, origin: String, autoPlay: Boolean) {
        // On the first call selectedReel is null, so changed is true. Same ID with a new URL also
        // counts as changed and reloads. Same ID and same URL keeps the current position.
        val changed = selectedReel?.id != reel.id || selectedReel?.videoUrl != reel.videoUrl
        selectedReel = reel
        selectedOrigin = origin
        Log.d(TAG, "select ${identity()} videoUrl=${reel.videoUrl} explicitMime=unset autoPlay=$autoPlay")
        if (changed) {
            player.setMediaItem(
                MediaItem.Builder()
                    .setMediaId(reel.id)
                    .setUri(reel.videoUrl)
                    .build()
            )
            Log.d(TAG, "prepare ${identity()} videoUrl=${reel.videoUrl}")
            player.prepare()
        }
        // This runs on every call, so selecting the same reel with autoPlay false pauses it
        // without resetting the position.
        player.playWhenReady = autoPlay
    }

    override fun release() {
        Log.d(TAG, "release ${identity()}")
        // Once the player is released it cannot play again.
        player.removeListener(diagnostics)
        player.release()
    }
}
