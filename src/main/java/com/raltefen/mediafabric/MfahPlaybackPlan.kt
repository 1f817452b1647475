/*
 * Bundles a request with its manifest, a single source and device capabilities, with diagnostics
 * empty by default.
 */
package com.raltefen.mediafabric

data class MfahPlaybackPlan(
    val request: MfahPlaybackRequest,
    val manifest: MfahPlaybackManifest,
    val source: MfahPlaybackSource,
    val capabilities: MfahDeviceCapabilities,
    val diagnostics: List<String> = emptyList(),
)
