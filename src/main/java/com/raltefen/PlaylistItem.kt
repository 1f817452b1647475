/*
 * Holds one playlist entry's ids, display text, optional image URLs and media URL, and picks one
 * image by checking those URLs in a fixed order.
 */
package com.raltefen

/**
 * Every field has a default, so an empty instance can be built; addedAt takes the time of
 * construction unless one is given.
 */
data class PlaylistItem(
    val albumId: Int? = null,
    val sortOrder: Long? = null,

    val itemId: String = "",
    val playlistId: String = "",
    val contentId: String = "",
    val contentType: String = "",
    val title: String = "",
    val subtitle: String = "",

    val artworkUrl: String? = null,
    val coverUrl: String? = null,

    val albumCover: String? = null,


    val imageUrl: String? = null,
    val thumbnailUrl: String? = null,

    val posterUrl: String? = null,
    val stationLogo: String? = null,

    val mediaUrl: String = "",

    val addedByUid: String = "",
    val addedAt: Long = System.currentTimeMillis()
){
    // First non-empty image URL, falling back to the bundled logo drawable
    fun getBestImage(): Any {
        // List order sets priority, and empty strings count as missing: an empty artworkUrl with a
        // set coverUrl yields coverUrl. The result is a String or an Int resource id.
        return listOf(
            artworkUrl,
            coverUrl,
            albumCover,
            imageUrl,
            thumbnailUrl,
            posterUrl,
            stationLogo
        )
            .firstOrNull { !it.isNullOrEmpty() }
            ?: R.drawable.mfah_logo
    }
}
