/*
 * Holds one artist with media, tracks, albums and text fields, accepting more than one JSON key
 * for some properties.
 */
package com.raltefen

import com.google.gson.annotations.SerializedName

/**
 * For name, bio and profileImage, Gson reads either the value key or its alternate; when both
 * appear, the one parsed last wins, and serializing writes the value key.
 */
data class MfaArtist(
    val id: Int?,
    @SerializedName(value = "name", alternate = ["artist_name"]) val name: String? = "",
    val content: String? = null,
    val designation: String? = null,
    val media: MfaMedia? = null,
    val tracks: List<MfaTrack>? = emptyList(),
    val albums: List<MfaAlbum>? = emptyList(),
    @SerializedName(value = "bio", alternate = ["artist_bio"]) val bio: String? = null,
    @SerializedName(value = "artist_profile_image", alternate = ["profile_image"]) val profileImage: String? = null
)
