package com.raltefen

/**
 * Playback progress for one podcast episode.
 */
data class PodcastProgress(
    val podcastId: String = "",
    val episodeId: String = "",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val completed: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
)
