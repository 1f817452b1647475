/*
 * Holds one album parsed from JSON, with its media, tracks and several image and URL fields whose
 * snake_case JSON keys are mapped to camelCase properties.
 */
package com.raltefen

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so readers must handle null even where a default is given; amount is
 * Any? and may arrive as a number or a string, so its runtime type has to be checked.
 */
data class MfaAlbum(
    val id: Int?,
    val title: String? = "",
    val content: String? = null,
    val bio: String? = null,
    @SerializedName("bio_image") val bioImage: String? = null,
    val amount: Any? = null,
    val isPaid: Int? = 0,
    @SerializedName("album_video_url") val albumVideoUrl: String? = null,
    @SerializedName("album_podcast_url") val albumPodcastUrl: String? = null,
    @SerializedName("album_is_purchased") val isAlbumPurchased: Int? = 0,
    val media: MfaMedia? = null,
    val tracks: List<MfaTrack>? = emptyList(),
    @SerializedName("album_image") val albumImage: String? = null,
    @SerializedName("album_poster") val albumPoster: String? = null,
    @SerializedName("album_poster_url") val albumPosterUrl: String? = null
)
