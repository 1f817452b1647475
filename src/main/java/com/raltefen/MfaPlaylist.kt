/*
 * Describes a playlist: the id must be passed, while the title, media, tracks and string query
 * items are optional.
 */
package com.raltefen

data class MfaPlaylist(
    val id: String?,
    val title: String? = "",
    val content: String? = null,
    val media: MfaMedia? = null, 
    val tracks: List<MfaTrack>? = emptyList(),
    val listQueryItems: Map<String, String>? = null
)
