/*
 * Turns a playback manifest into a priority-ordered list of usable sources for one request. A
 * manifest for a different asset, or one with no sources, fails at once. Otherwise each source is
 * walked in turn: a source with an incompatible timeline or a blank URI is dropped, a source with
 * no matching adapter is kept unchanged, and a source with a matching adapter is replaced by that
 * adapter's timeline-compatible results. Skip reasons and adapter messages are gathered as
 * diagnostics, and they are returned only with a Success.
 */
package com.raltefen.mediafabric

/**
 * The list order matters, because the first adapter that matches a source handles it.
 */
class MfahDefaultResolutionEngine(
    private val adapters: List<MfahProviderAdapter> = emptyList(),
) : MfahResolutionEngine {
    override suspend fun resolve(
        request: MfahPlaybackRequest,
        manifest: MfahPlaybackManifest,
    ): MfahResolutionResult {
        if (manifest.assetId != request.mediaId) {
            return failure(request, "ASSET_MISMATCH", "ASSET", "Playback manifest does not match the requested MFAH asset.")
        }
        if (manifest.sources.isEmpty()) {
            return failure(request, "SOURCE_UNAVAILABLE", "SOURCE", "No approved playback sources are available.")
        }

        val diagnostics = mutableListOf<String>()
        // Duplicate sourceIds keep their first occurrence. The stable descending sort then keeps
        // equal-priority sources in the order they were produced.
        val sources = manifest.sources.flatMap { source ->
            if (!source.timelineCompatible) {
                diagnostics += "${source.sourceId}: timeline incompatible"
                return@flatMap emptyList<MfahPlaybackSource>()
            }
            if (source.uri.isBlank()) {
                diagnostics += "${source.sourceId}: empty source URI"
                return@flatMap emptyList<MfahPlaybackSource>()
            }
            // An adapter must share the source's provider and also accept the per-source request.
            // In that request, source headers override request headers that have the same key, and
            // the source's DRM and MIME fall back to the request's values when they are null.
            val adapter = adapters.firstOrNull { it.provider == source.provider && it.supports(request.copy(url = source.uri, providerHint = source.provider, mimeTypeHint = source.mimeType ?: request.mimeTypeHint, headers = request.headers + source.headers, drm = source.drm ?: request.drm)) }
            if (adapter == null) {
                // The note is recorded even though the source is kept, so diagnostics list
                // passed-through sources too.
                diagnostics += "${source.sourceId}: approved manifest source"
                return@flatMap listOf(source)
            }
            val adapterRequest = request.copy(
                url = source.uri,
                providerHint = source.provider,
                mimeTypeHint = source.mimeType ?: request.mimeTypeHint,
                headers = request.headers + source.headers,
                drm = source.drm ?: request.drm,
            )
            // A Failure drops only this source and records its code and message. The other sources
            // are still processed.
            when (val resolution = adapter.resolve(adapterRequest)) {
                is MfahProviderResolution.Success -> {
                    if (resolution.sources.isEmpty()) {
                        diagnostics += "${source.sourceId}: provider returned no sources"
                    }
                    val accepted = resolution.sources.filter { providerSource ->
                        if (!providerSource.timelineCompatible) {
                            diagnostics += "${providerSource.sourceId}: provider source timeline incompatible"
                            false
                        } else {
                            true
                        }
                    }
                    // The adapter's own diagnostics come after any timeline rejections for its
                    // sources.
                    diagnostics += resolution.diagnostics
                    accepted
                }
                is MfahProviderResolution.Failure -> {
                    diagnostics += "${source.sourceId}: ${resolution.error.code} - ${resolution.error.message}"
                    emptyList()
                }
            }
        }.distinctBy { it.sourceId }.sortedByDescending { it.priority }

        // This can happen even when the manifest had sources, if every source was dropped or every
        // adapter failed or returned nothing usable.
        if (sources.isEmpty()) {
            return failure(request, "SOURCE_UNAVAILABLE", "SOURCE", "No approved compatible playback source could be resolved.")
        }
        return MfahResolutionResult.Success(sources, diagnostics)
    }

    /**
     * Every failure built here is non-retryable and is tagged with the requested media id, not the
     * manifest's asset id.
     */
    private fun failure(request: MfahPlaybackRequest, code: String, category: String, message: String): MfahResolutionResult.Failure {
        return MfahResolutionResult.Failure(
            MfahPlaybackFailure(
                code = code,
                category = category,
                message = message,
                retryable = false,
                assetId = request.mediaId,
            ),
        )
    }
}
