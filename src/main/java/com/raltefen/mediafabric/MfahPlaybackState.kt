/*
 * Playback as a closed set of states, from Idle through resolving and preparing an asset's source
 * to playing, ended or failed; most states carry the asset id.
 */
package com.raltefen.mediafabric

/** Engine state model. */
sealed class MfahPlaybackState {
    data object Idle : MfahPlaybackState()
    data class Resolving(val assetId: String) : MfahPlaybackState()
    data class Resolved(val assetId: String, val source: MfahPlaybackSource) : MfahPlaybackState()
    data class Preparing(val assetId: String, val sourceId: String) : MfahPlaybackState()
    data class Buffering(val assetId: String, val sourceId: String) : MfahPlaybackState()
    /**
     * positionMs is the playback position in milliseconds.
     */
    data class Playing(val assetId: String, val sourceId: String, val positionMs: Long) : MfahPlaybackState()
    data class Ended(val assetId: String) : MfahPlaybackState()
    /**
     * Failed keeps only the failure, not the asset or source ids.
     */
    data class Failed(val failure: MfahPlaybackFailure) : MfahPlaybackState()
}
