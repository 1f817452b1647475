/*
 * Engine-level outcome shaped like MfahProviderResolution: sources with diagnostics on success, or
 * one failure.
 */
package com.raltefen.mediafabric

sealed class MfahResolutionResult {
    data class Success(val sources: List<MfahPlaybackSource>, val diagnostics: List<String> = emptyList()) : MfahResolutionResult()
    data class Failure(val error: MfahPlaybackFailure) : MfahResolutionResult()
}
