/*
 * Names a playback event for an asset; the timestamp defaults to wall-clock milliseconds at
 * construction.
 */
package com.raltefen.mediafabric

data class MfahPlaybackEvent(
    val eventName: String,
    val assetId: String,
    val playbackSessionId: String? = null,
    val sourceId: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val attributes: Map<String, String> = emptyMap(),
)
