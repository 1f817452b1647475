/*
 * Holds content metadata; duration defaults to zero and timeline version to one.
 */
package com.raltefen.mediafabric

data class MfahPlaybackContent(
    val type: MfahContentKind,
    val title: String,
    val durationMs: Long = 0,
    val timelineVersion: Long = 1,
)
