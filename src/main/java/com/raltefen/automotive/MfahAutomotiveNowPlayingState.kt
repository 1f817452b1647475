/*
 * Holds a snapshot of the car's current playback, with every field defaulting to an empty, idle
 * state.
 */
package com.raltefen.automotive

import androidx.media3.common.Player

/**
 * playbackState holds Media3 Player state constants; queueIndex defaults to -1, which lies outside
 * any valid queue position.
 */
data class MfahAutomotiveNowPlayingState(
    val authority: MfahAutomotivePlaybackAuthorityState = MfahAutomotivePlaybackAuthorityState.NONE,
    val mediaId: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val artworkUri: String? = null,
    val isPlaying: Boolean = false,
    val playbackState: Int = Player.STATE_IDLE,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val queueIndex: Int = -1,
    val queueSize: Int = 0,
    val canSeek: Boolean = false,
    val hasNext: Boolean = false,
    val hasPrevious: Boolean = false,
)
