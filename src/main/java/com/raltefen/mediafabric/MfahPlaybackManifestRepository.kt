/*
 * Defines one suspending lookup that turns a playback request into a manifest result.
 */
package com.raltefen.mediafabric

interface MfahPlaybackManifestRepository {
    suspend fun resolve(request: MfahPlaybackRequest): MfahManifestResult
}
