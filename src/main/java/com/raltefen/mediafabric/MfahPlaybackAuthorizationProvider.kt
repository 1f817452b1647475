/*
 * Declares a suspending check that turns a playback request into an authorization result.
 */
package com.raltefen.mediafabric

interface MfahPlaybackAuthorizationProvider {
    suspend fun authorize(request: MfahPlaybackRequest): MfahAuthorizationResult
}
