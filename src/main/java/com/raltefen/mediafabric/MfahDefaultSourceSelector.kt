/*
 * Picks one source to play from the resolved list. It refuses first when the list is empty, or
 * when video content is blocked by the manifest policy or by the device capabilities. It then
 * filters sources by timeline, health, DRM support and MIME type. The survivors are ranked by
 * health and then by priority, and the first one is returned. Diagnostics record each rejection
 * and the final pick, and they are discarded on every failure path.
 */
package com.raltefen.mediafabric

class MfahDefaultSourceSelector : MfahSourceSelector {
    override fun select(
        manifest: MfahPlaybackManifest,
        capabilities: MfahDeviceCapabilities,
        resolvedSources: List<MfahPlaybackSource>,
    ): MfahSelectionResult {
        if (resolvedSources.isEmpty()) {
            return failure(manifest.assetId, "SOURCE_UNAVAILABLE", "SOURCE", "No resolved MFAH playback source is available.")
        }
        // The policy check comes before the device check, so when both forbid video the policy
        // message is the one reported.
        if (!manifest.policy.videoAllowed && manifest.content.type.isVideo()) {
            return failure(manifest.assetId, "SURFACE_NOT_ALLOWED", "POLICY", "Video playback is not allowed by the current playback policy.")
        }
        if (!capabilities.videoAllowed && manifest.content.type.isVideo()) {
            return failure(manifest.assetId, "SURFACE_NOT_ALLOWED", "POLICY", "Video playback is not allowed on the current device surface.")
        }

        val diagnostics = mutableListOf<String>()
        val candidates = resolvedSources.filter { source ->
            if (!source.timelineCompatible) {
                diagnostics += "${source.sourceId}: rejected timeline"
                return@filter false
            }
            // AUTH_EXPIRED has its own branch but gets the same outcome, rejection with its health
            // logged.
            when (source.health) {
                MfahSourceHealth.INCOMPATIBLE, MfahSourceHealth.UNREACHABLE, MfahSourceHealth.GONE -> {
                    diagnostics += "${source.sourceId}: rejected health=${source.health}"
                    return@filter false
                }
                MfahSourceHealth.AUTH_EXPIRED -> {
                    diagnostics += "${source.sourceId}: rejected health=${source.health}"
                    return@filter false
                }
                MfahSourceHealth.DEGRADED, MfahSourceHealth.UNKNOWN, MfahSourceHealth.HEALTHY -> Unit
            }
            // A DRM-protected source is rejected only when the device lacks DRM support. Sources
            // without DRM always pass this check.
            if (source.drm != null && capabilities.drmSupported.not()) {
                diagnostics += "${source.sourceId}: DRM unsupported"
                return@filter false
            }
            if (!mimeCompatible(source.mimeType, capabilities)) {
                diagnostics += "${source.sourceId}: MIME unsupported"
                return@filter false
            }
            true
        }.sortedWith(compareByDescending<MfahPlaybackSource> { healthRank(it.health) }.thenByDescending { it.priority })

        // An empty result here means every resolved source was filtered out, which is reported as
        // SOURCE_INCOMPATIBLE rather than SOURCE_UNAVAILABLE.
        val selected = candidates.firstOrNull()
            ?: return failure(manifest.assetId, "SOURCE_INCOMPATIBLE", "SOURCE", "No approved source is compatible with this device.")
        diagnostics += "${selected.sourceId}: selected"
        return MfahSelectionResult.Selected(selected, diagnostics)
    }

    private fun mimeCompatible(mimeType: String?, capabilities: MfahDeviceCapabilities): Boolean {
        // A null or blank MIME type, or an empty supported list, counts as compatible. Otherwise
        // the match ignores case, so "VIDEO/MP4" matches "video/mp4".
        if (mimeType.isNullOrBlank() || capabilities.supportedMimeTypes.isEmpty()) return true
        return capabilities.supportedMimeTypes.any { it.equals(mimeType, ignoreCase = true) }
    }

    /**
     * Health outranks priority. For example, HEALTHY with priority 1 (rank 6) beats DEGRADED with
     * priority 10 (rank 5). After filtering, only ranks 6, 5 and 4 reach the sort.
     */
    private fun healthRank(health: MfahSourceHealth): Int {
        return when (health) {
            MfahSourceHealth.HEALTHY -> 6
            MfahSourceHealth.DEGRADED -> 5
            MfahSourceHealth.UNKNOWN -> 4
            MfahSourceHealth.INCOMPATIBLE -> 0
            MfahSourceHealth.AUTH_EXPIRED -> 3
            MfahSourceHealth.UNREACHABLE -> 2
            MfahSourceHealth.GONE -> 1
        }
    }

    /**
     * AUDIO and UNKNOWN count as non-video, so the policy and device video blocks never reject
     * them.
     */
    private fun MfahContentKind.isVideo(): Boolean {
        return when (this) {
            MfahContentKind.MOVIE,
            MfahContentKind.EPISODE,
            MfahContentKind.REEL,
            MfahContentKind.TRAILER,
            MfahContentKind.MUSIC_VIDEO,
            MfahContentKind.LIVE,
            MfahContentKind.CREATOR_VIDEO,
            MfahContentKind.COMMERCIAL -> true
            MfahContentKind.AUDIO,
            MfahContentKind.UNKNOWN -> false
        }
    }

    /**
     * Failures here are non-retryable and use the manifest's asset id.
     */
    private fun failure(assetId: String, code: String, category: String, message: String): MfahSelectionResult.Failure {
        return MfahSelectionResult.Failure(
            MfahPlaybackFailure(
                code = code,
                category = category,
                message = message,
                retryable = false,
                assetId = assetId,
            ),
        )
    }
}
