/*
 * Builds a playback plan by running four injected collaborators in a fixed order: manifest lookup,
 * source resolution, device capabilities, then source selection. The first failing step ends the
 * call with its error wrapped in a failure result.
 */
package com.raltefen.mediafabric

class MfahMediaFabricEngine(
    private val manifestRepository: MfahPlaybackManifestRepository = LocalCatalogManifestRepository(),
    private val resolutionEngine: MfahResolutionEngine = MfahDefaultResolutionEngine(),
    private val capabilityProvider: MfahCapabilityProvider = MfahDefaultCapabilityProvider(),
    private val sourceSelector: MfahSourceSelector = MfahDefaultSourceSelector(),
) {
    suspend fun prepare(request: MfahPlaybackRequest): MfahFabricResult {
        // The manifest feeds both resolution and selection, so a lookup failure returns before
        // either of them runs.
        val manifest = when (val result = manifestRepository.resolve(request)) {
            is MfahManifestResult.Success -> result.manifest
            is MfahManifestResult.Failure -> return MfahFabricResult.Failure(result.error)
        }

        val resolved = resolutionEngine.resolve(request, manifest)
        if (resolved !is MfahResolutionResult.Success) {
            return MfahFabricResult.Failure((resolved as MfahResolutionResult.Failure).error)
        }

        // Capabilities are read fresh on each call, and the same snapshot is used for selection
        // and stored in the plan.
        val capabilities = capabilityProvider.currentCapabilities()
        val selected = sourceSelector.select(manifest, capabilities, resolved.sources)
        if (selected !is MfahSelectionResult.Selected) {
            return MfahFabricResult.Failure((selected as MfahSelectionResult.Failure).error)
        }

        // Diagnostics from resolution come first, followed by those from selection.
        return MfahFabricResult.Ready(
            MfahPlaybackPlan(
                request,
                manifest,
                selected.source,
                capabilities,
                resolved.diagnostics + selected.diagnostics,
            ),
        )
    }
}
