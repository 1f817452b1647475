/*
 * Holds one episode's metadata and per-listener playback figures. Every property has a default, so
 * an instance can be built with no arguments. Both timestamps default to the construction time,
 * and the two is-prefixed flags are exposed to Java as plain fields.
 */
package com.raltefen

data class Episode(
    val id: String = "",
    val podcastId: String = "",
    val creatorUid: String = "",
    val title: String = "",
    val description: String = "",
    val artworkUrl: String = "",
    val mediaType: String = "AUDIO",
    val mediaUrl: String = "",
    val duration: Long = 0,
    val accessType: String = "FREE",
    @JvmField val isExplicit: Boolean = false,
    val adsEnabled: Boolean = true,
    @JvmField val isPublished: Boolean = false,
    val publishedAt: Long = 0,
    val playbackPosition: Long = 0,
    val playCount: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
