/*
 * Turns a playback request that already carries a direct URL into a ready manifest without any
 * network call. resolve checks the request in a fixed order (asset id, then URL presence, then URI
 * scheme) and returns a Failure at the first problem. Otherwise it builds one source whose
 * provider and stream type come from hints or URL sniffing. That source is wrapped in a
 * single-source manifest that never expires. The private helpers are called only from resolve.
 */
package com.raltefen.mediafabric

import java.util.UUID

class LocalCatalogManifestRepository : MfahPlaybackManifestRepository {
    override suspend fun resolve(request: MfahPlaybackRequest): MfahManifestResult {
        // The asset check runs first, so a request with both a blank id and a blank URL reports
        // ASSET_NOT_FOUND.
        if (request.mediaId.isBlank()) return failure(request, "ASSET_NOT_FOUND", "ASSET", "MFAH asset identity is missing.")
        // Null, empty and whitespace-only URLs all fall through to SOURCE_UNAVAILABLE; the trimmed
        // value is what gets stored as the source URI.
        val url = request.url?.trim()?.takeIf { it.isNotBlank() }
            ?: return failure(request, "SOURCE_UNAVAILABLE", "SOURCE", "No approved playback source is currently available.")
        // Only http, https and rtsp pass, in any letter case; a file or content URI is rejected
        // here.
        if (!url.isSupportedUri()) return failure(request, "SOURCE_INCOMPATIBLE", "SOURCE", "The approved source is not a supported playback URI.")
        val now = System.currentTimeMillis()
        // An explicit provider hint always wins over sniffing the URL.
        val provider = request.providerHint ?: url.detectProvider()
        val sourceType = url.detectSourceType(request.mimeTypeHint)
        // Authorization is attached only when the request has headers, even though
        // requiresAuthorization is always true.
        val source = MfahPlaybackSource(
            sourceId = stableSourceId(request.mediaId, url),
            provider = provider,
            type = sourceType,
            uri = url,
            mimeType = request.mimeTypeHint,
            priority = 100,
            requiresAuthorization = true,
            authorization = request.headers.takeIf { it.isNotEmpty() }?.let { MfahAuthorization(type = "REQUEST_HEADERS", headers = it) },
            drm = request.drm,
            health = MfahSourceHealth.UNKNOWN,
            headers = request.headers,
        )
        // Manifest, session and telemetry ids are random on every call, so resolving the same
        // request twice gives different manifests that share one sourceId. Continuity always
        // starts at position 0.
        val manifest = MfahPlaybackManifest(
            protocolVersion = 1,
            manifestVersion = 1,
            manifestId = "local_${UUID.randomUUID()}",
            playbackSessionId = "ps_${UUID.randomUUID()}",
            assetId = request.mediaId,
            assetRevision = 1,
            issuedAt = now,
            expiresAt = Long.MAX_VALUE,
            lease = null,
            content = MfahPlaybackContent(request.contentKind, request.title, timelineVersion = 1),
            sources = listOf(source),
            policy = MfahPlaybackPolicy(videoAllowed = true, offlineAllowed = false),
            continuity = MfahContinuity(continuityId = "local:${request.mediaId}", generation = 1, positionMs = 0),
            telemetry = MfahTelemetryDescriptor(telemetrySessionId = "tm_${UUID.randomUUID()}"),
            null,
        )
        return MfahManifestResult.Success(manifest)
    }

    private fun failure(request: MfahPlaybackRequest, code: String, category: String, message: String) = MfahManifestResult.Failure(
        MfahPlaybackFailure(code, category, message, false, assetId = request.mediaId),
    )

    private fun String.detectProvider(): MfahProvider {
        val lower = lowercase()
        return when {
            lower.contains("archive.org") || lower.contains("archive.org/download") -> MfahProvider.INTERNET_ARCHIVE
            else -> MfahProvider.GENERIC_HTTP
        }
    }

    private fun String.detectSourceType(mimeType: String?): MfahSourceType {
        val lower = lowercase()
        val mime = mimeType?.lowercase().orEmpty()
        // Order decides ties: an https URL ending .m3u8 is HLS, not PROGRESSIVE. An rtsp URL
        // containing .mpd is DASH, because the DASH check comes before the rtsp one.
        return when {
            lower.contains(".m3u8") || mime.contains("mpegurl") -> MfahSourceType.HLS
            lower.contains(".mpd") || mime.contains("dash+xml") -> MfahSourceType.DASH
            lower.startsWith("rtsp://") -> MfahSourceType.RTSP
            lower.contains(".ism") || mime.contains("smoothstreaming") -> MfahSourceType.SMOOTH_STREAMING
            lower.startsWith("http://") || lower.startsWith("https://") -> MfahSourceType.PROGRESSIVE
            else -> MfahSourceType.UNKNOWN
        }
    }

    private fun String.isSupportedUri(): Boolean = startsWith("https://", ignoreCase = true) ||
        startsWith("http://", ignoreCase = true) || startsWith("rtsp://", ignoreCase = true)

    /**
     * The same asset and URL always produce the same id. The signed hash is reinterpreted as
     * unsigned, so a hash of -1 becomes "src_local_ffffffff".
     */
    private fun stableSourceId(assetId: String, url: String): String =
        "src_local_${"$assetId|$url".hashCode().toUInt().toString(16)}"
}
