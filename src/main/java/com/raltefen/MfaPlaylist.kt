package com.raltefen

/**
 * id has no default, so Gson skips these defaults; absent fields become null.
 */
data class MfaPlaylist(
    val id: Int?,
    val title: String? = "",
    val content: String? = null,
    val media: MfaMedia? = null, 
    val tracks: List<MfaTrack>? = emptyList()
)
