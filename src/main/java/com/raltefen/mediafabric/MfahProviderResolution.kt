/*
 * Outcome of one adapter's resolve: a list of sources with diagnostic strings, or one failure.
 */
package com.raltefen.mediafabric

sealed class MfahProviderResolution {
    /**
     * Diagnostics default to empty, and nothing in the type stops sources from being empty.
     */
    data class Success(val sources: List<MfahPlaybackSource>, val diagnostics: List<String> = emptyList()) : MfahProviderResolution()
    data class Failure(val error: MfahPlaybackFailure) : MfahProviderResolution()
}
