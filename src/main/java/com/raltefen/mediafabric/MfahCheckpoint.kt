/*
 * A saved playback position for one asset, stamped with its save time.
 */
package com.raltefen.mediafabric

data class MfahCheckpoint(
    val assetId: String,
    val positionMs: Long,
    val durationMs: Long = 0,
    val updatedAt: Long = System.currentTimeMillis(),
)
