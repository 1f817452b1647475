/*
 * Holds three playback permissions: video and cast default to allowed, offline to not allowed.
 */
package com.raltefen.mediafabric

data class MfahPlaybackPolicy(
    val videoAllowed: Boolean = true,
    val offlineAllowed: Boolean = false,
    val castAllowed: Boolean = true,
)
