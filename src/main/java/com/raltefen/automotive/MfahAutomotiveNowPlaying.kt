/*
 * Keeps the latest now-playing state in one process-wide StateFlow, so observers see each change
 * and other code can read a snapshot. update replaces the whole state, trimming text, turning
 * blank text into null and clamping negative numbers. clear resets the state only when the stored
 * authority equals the one passed in, so a call with a different authority leaves the state
 * untouched.
 */
package com.raltefen.automotive

import androidx.media3.common.MediaMetadata
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MfahAutomotiveNowPlaying {
    private val _state = MutableStateFlow(MfahAutomotiveNowPlayingState())
    val state: StateFlow<MfahAutomotiveNowPlayingState> = _state.asStateFlow()

    fun snapshot(): MfahAutomotiveNowPlayingState = _state.value

    @Synchronized
    fun update(
        authority: MfahAutomotivePlaybackAuthorityState,
        mediaId: String?,
        metadata: MediaMetadata,
        isPlaying: Boolean,
        playbackState: Int,
        positionMs: Long,
        durationMs: Long,
        queueIndex: Int,
        queueSize: Int,
        canSeek: Boolean,
        hasNext: Boolean,
        hasPrevious: Boolean
    ) {
        // Example: a title of "  " becomes null and a positionMs of -5 becomes 0. queueIndex is
        // kept as given, so -1 passes through unchanged.
        _state.value = MfahAutomotiveNowPlayingState(
            authority = authority,
            mediaId = mediaId?.trim()?.takeIf(String::isNotEmpty),
            title = metadata.title?.toString()?.trim()?.takeIf(String::isNotEmpty),
            subtitle = metadata.subtitle?.toString()?.trim()?.takeIf(String::isNotEmpty),
            artworkUri = metadata.artworkUri?.toString()?.trim()?.takeIf(String::isNotEmpty),
            isPlaying = isPlaying,
            playbackState = playbackState,
            positionMs = positionMs.coerceAtLeast(0L),
            durationMs = durationMs.coerceAtLeast(0L),
            queueIndex = queueIndex,
            queueSize = queueSize.coerceAtLeast(0),
            canSeek = canSeek,
            hasNext = hasNext,
            hasPrevious = hasPrevious
        )
    }

    @Synchronized
    fun clear(authority: MfahAutomotivePlaybackAuthorityState) {
        if (_state.value.authority == authority) {
            _state.value = MfahAutomotiveNowPlayingState()
        }
    }
}
