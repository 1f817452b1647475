/*
 * Ties playback position to a continuity id and a generation counter.
 */
package com.raltefen.mediafabric

data class MfahContinuity(
    val continuityId: String,
    val generation: Long = 0,
    val positionMs: Long = 0,
)
