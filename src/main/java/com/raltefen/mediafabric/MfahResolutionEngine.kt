/*
 * Contract that turns a request and its manifest into a resolution result, suspending while it
 * works.
 */
package com.raltefen.mediafabric

interface MfahResolutionEngine {
    suspend fun resolve(request: MfahPlaybackRequest, manifest: MfahPlaybackManifest): MfahResolutionResult
}
