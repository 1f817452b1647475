package com.raltefen

/**
 * Records that the user follows a podcast, and when.
 */
data class PodcastFollow(
    val podcastId: String = "",
    val followedAt: Long = System.currentTimeMillis(),
)
