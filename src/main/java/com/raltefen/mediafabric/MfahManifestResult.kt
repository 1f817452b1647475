/*
 * Closed outcome holding either a successful playback manifest or a playback failure.
 */
package com.raltefen.mediafabric

sealed class MfahManifestResult {
    data class Success(val manifest: MfahPlaybackManifest) : MfahManifestResult()
    data class Failure(val error: MfahPlaybackFailure) : MfahManifestResult()
}
