/*
 * Contract for one provider: supports says whether it takes a request, and the suspending resolve
 * returns sources or a failure.
 */
package com.raltefen.mediafabric

interface MfahProviderAdapter {
    val provider: MfahProvider
    fun supports(request: MfahPlaybackRequest): Boolean
    suspend fun resolve(request: MfahPlaybackRequest): MfahProviderResolution
}
