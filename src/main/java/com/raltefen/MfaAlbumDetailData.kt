/*
 * Groups a list of albums and a list of tracks into one parsed payload.
 */
package com.raltefen

data class MfaAlbumDetailData(
    val albums: List<MfaAlbum>? = emptyList(),
    val tracks: List<MfaTrack>? = emptyList()
)
