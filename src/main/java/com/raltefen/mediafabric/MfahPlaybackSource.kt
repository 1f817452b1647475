/*
 * Immutable value describing one playback source; only sourceId, provider, type and uri must be
 * given, and every other field has a default, such as priority 0 and health UNKNOWN.
 */
package com.raltefen.mediafabric

data class MfahPlaybackSource(
    val sourceId: String,
    val provider: MfahProvider,
    val type: MfahSourceType,
    val uri: String,
    val mimeType: String? = null,
    val priority: Int = 0,
    val timelineCompatible: Boolean = true,
    val authorization: MfahAuthorization? = null,
    val drm: MfahDrmConfig? = null,
    val health: MfahSourceHealth = MfahSourceHealth.UNKNOWN,
    val headers: Map<String, String> = emptyMap(),
    val requiresAuthorization: Boolean = false,
)
