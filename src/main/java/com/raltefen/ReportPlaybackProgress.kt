package com.raltefen

import android.content.Context
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val PROGRESS_INTERVAL_MS = 5_000L

private const val RESUME_PREFS = "mfah_resume"

private const val TAG = "MFAH_CATALOG_PLAYER"

/** What the service starts with its player: the sound profile on its audio session, then the progress reports. */
internal suspend fun runPlaybackStartup(player: ExoPlayer, service: MfahPlaybackService) {
    AudioProfiles.attach(service, player.audioSessionId)
    reportPlaybackProgress(service, player)
}

/** Periodically stores the resume position of the current item and syncs podcast progress. */
internal suspend fun reportPlaybackProgress(service: MfahPlaybackService, playback: ExoPlayer) {
    // The first save happens one interval after start, not immediately.
    delay(PROGRESS_INTERVAL_MS)
    while (true) {
        val item = playback.currentMediaItem
        if (item != null && playback.playbackState == Player.STATE_READY) {
            val duration = playback.duration
            // Close to the end the resume point is reset so the next play starts over.
            val position = if (duration <= 0L || playback.currentPosition < playback.duration - 2000) {
                playback.currentPosition.coerceAtLeast(0L)
            } else {
                0L
            }
            service.getSharedPreferences(RESUME_PREFS, Context.MODE_PRIVATE).edit()
                .putLong(item.mediaId, position).apply()
            Log.d(
                TAG,
                "asset=" + item.mediaId + " state=READY isPlaying=" + playback.isPlaying +
                    " positionMs=" + playback.currentPosition + " durationMs=" + playback.duration
            )
            // Only ids of the form "podcast:x:y" split into exactly three parts. Extra colons skip
            // the sync.
            val ids = item.mediaId.split(':')
            if (ids.size == 3 && ids[0] == "podcast") {
                // This runs in its own coroutine so the save never delays the loop. Failures are
                // only logged.
                service.serviceScope.launch {
                    try {
                        PodcastRepository().savePlaybackProgress(
                            ids[1],
                            ids[2],
                            position,
                            duration.coerceAtLeast(0L)
                        )
                    } catch (error: Exception) {
                        Log.w(TAG, "Podcast progress storage unavailable")
                    }
                }
            }
        }
        delay(PROGRESS_INTERVAL_MS)
    }
}
