/*
 * Models one dashboard section parsed by Gson, with display labels and a category id read from
 * category_id.
 */
package com.raltefen

import com.google.gson.annotations.SerializedName

/**
 * Videos reuse the track type, and every list defaults to empty.
 */
data class MfaDashboardData(
    val title: String? = null,
    val type: String? = null,
    val style: String? = null,
    @SerializedName("category_id") val categoryId: Int? = null, 
    
    val tracks: List<MfaTrack>? = emptyList(),
    val albums: List<MfaAlbum>? = emptyList(),
    val artists: List<MfaArtist>? = emptyList(),
    val playlists: List<MfaPlaylist>? = emptyList(),
    val videos: List<MfaTrack>? = emptyList()
)
