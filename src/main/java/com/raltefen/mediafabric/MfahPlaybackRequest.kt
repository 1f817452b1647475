/*
 * Immutable value describing one playback request; mediaId, title, url and contentKind must always
 * be passed, though url may be null.
 */
package com.raltefen.mediafabric

data class MfahPlaybackRequest(
    val mediaId: String,
    val title: String,
    val url: String?,
    val providerHint: MfahProvider? = null,
    val mimeTypeHint: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val drm: MfahDrmConfig? = null,
    val contentKind: MfahContentKind,
    val isLiveHint: Boolean? = null,
)
