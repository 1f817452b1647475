/*
 * Turns a content item into a playable HTTP or HTTPS media URL, or throws IllegalArgumentException
 * with a coded message. Catalogue tracks first pass ID and entitlement checks. Other supported
 * models and raw strings go straight to the source check, and any accepted value is returned
 * through ArchiveAssetLocations.currentLocation.
 */
package com.raltefen

import java.net.URI
import java.util.Locale

/**
 * Resolves the playable media source for a content item, rejecting provider
 * pages and web pages that are not direct media sources.
 */
object MFAHVideoSourceResolver {
    fun resolve(track: MfaTrack): String {
        require(track.id > 0) { "ASSET_NOT_FOUND: missing original catalogue track ID" }
        val free = track.isPaid == 0
        // Only isPaid 0, or isPaid 1 with isPurchased 1, is entitled; for example, isPaid 2 is
        // denied even when purchased.
        val entitled = free || (track.isPaid == 1 && track.isPurchased == 1)
        require(entitled) { "ACCESS_DENIED: original catalogue entitlement is missing or unpurchased" }
        return requireDirectSource(track.url)
    }

    /**
     * Dispatches on runtime type, so an MfaTrack still gets the entitlement checks; unlisted types
     * throw.
     */
    fun resolve(content: Any): String = when (content) {
        is MfaTrack -> resolve(content)
        is CreatorEpisode -> requireDirectSource(content.videoUrl)
        is CreatorFilm -> requireDirectSource(content.videoUrl)
        is Reel -> requireDirectSource(content.videoUrl)
        is String -> requireDirectSource(content)
        else -> throw IllegalArgumentException("PROVIDER_ADAPTER_REQUIRED: unsupported content model")
    }

    fun requireDirectSource(value: String?): String {
        require(!value.isNullOrBlank()) { "SOURCE_UNAVAILABLE: no stored media source" }
        val uri = try { URI(value) } catch (_: Exception) {
            throw IllegalArgumentException("SOURCE_INCOMPATIBLE: invalid stored URI")
        }
        // The comparison ignores case, and a relative URI has a null scheme and fails here.
        require(uri.scheme.equals("https", true) || uri.scheme.equals("http", true)) {
            "PROVIDER_ADAPTER_REQUIRED: source is not an absolute HTTP media URI"
        }
        val host = uri.host?.lowercase(Locale.ROOT)
        // Rejects authorities with user info, such as credentials before the host.
        require(!host.isNullOrBlank() && uri.userInfo == null) { "SOURCE_INCOMPATIBLE: invalid source authority" }
        val path = (uri.path ?: "").lowercase(Locale.ROOT)
        // Subdomains match by suffix; archive.org fails only under /details/, so /download/a.mp4
        // passes, while .html or .htm fails on any host.
        val providerOrWebPage =
            host == "youtube.com" || host.endsWith(".youtube.com") || host == "youtu.be" ||
            host == "tubitv.com" || host.endsWith(".tubitv.com") || host == "pluto.tv" ||
            host.endsWith(".pluto.tv") || (host == "archive.org" && path.startsWith("/details/")) ||
            path.endsWith(".html") || path.endsWith(".htm")
        require(!providerOrWebPage) {
            "PROVIDER_ADAPTER_REQUIRED: stored source is a web page, not a direct media source"
        }
        return ArchiveAssetLocations.currentLocation(value)
    }
}
