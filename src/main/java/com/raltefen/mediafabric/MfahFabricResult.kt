/*
 * Closed outcome of planning playback: either a ready plan or a playback failure.
 */
package com.raltefen.mediafabric

sealed class MfahFabricResult {
    data class Ready(val plan: MfahPlaybackPlan) : MfahFabricResult()
    data class Failure(val error: MfahPlaybackFailure) : MfahFabricResult()
}
