/*
 * Stores and retrieves per-asset checkpoints; loading returns null when none exists.
 */
package com.raltefen.mediafabric

interface MfahContinuityRepository {
    suspend fun saveCheckpoint(checkpoint: MfahCheckpoint)
    suspend fun loadCheckpoint(assetId: String): MfahCheckpoint?
}
