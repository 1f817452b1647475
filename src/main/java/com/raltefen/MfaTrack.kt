/*
 * Holds one track record in the shape Gson reads from JSON, with SerializedName mapping snake_case
 * keys such as is_paid onto camelCase properties, and carrying nested MfaMedia and MfaArtist
 * values.
 */
package com.raltefen

import com.google.gson.annotations.SerializedName

/**
 * Every property except id is nullable, so callers must handle absent values; isPaid and
 * isPurchased are integers rather than Booleans and default to zero when built from Kotlin.
 */
data class MfaTrack(
    val id: Int,
    val title: String? = "",
    val content: String? = null,
    val type: String? = null,
    @SerializedName("streamType")
    val streamType: String? = null,
    val url: String? = null,
    @SerializedName("redirect_url")
    val redirectUrl: String? = null,
    @SerializedName("localPath")
    val localPath: String? = null,
    val time: String? = null,
    @SerializedName("postType")
    val postType: String? = null,

    @SerializedName("is_paid") val isPaid: Int? = 0,
    // Left untyped because the value is not bound to a single type
    val amount: Any? = null,
    @SerializedName("is_purchased") val isPurchased: Int? = 0,

    @SerializedName("album_id") val albumId: Int? = null,
    @SerializedName("album_name") val albumName: String? = null,
    @SerializedName("album_image") val albumImage: String? = null,

    val media: MfaMedia? = null,

    val artist: List<MfaArtist>? = emptyList(),

    @SerializedName("banner_type") val bannerType: String? = null
)
