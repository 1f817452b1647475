/*
 * Describes one station; every field has a default, so a station can be built from partial data,
 * and getBestImage picks the image to display.
 */
package com.raltefen

data class RadioStation(
    val id: String = "",
    val name: String = "",
    val subtitle: String = "",
    val streamUrl: String = "",    val category: String = "",
    val artworkUrl: String? = null,
    val coverUrl: String? = null,
    val albumCover: String? = null,
    val imageUrl: String? = null,
    val thumbnailUrl: String? = null,
    val posterUrl: String? = null,
    val stationLogo: String? = null
) {
    // First non-empty image URL, else the station logo, else the bundled MFAH logo.
    fun getBestImage(): Any {
        // The result is either a String URL or an Int drawable id, so callers must handle both;
        // for example, an empty artworkUrl with coverUrl set yields coverUrl.
        return listOf(artworkUrl, coverUrl, albumCover, imageUrl, thumbnailUrl, posterUrl)
            .firstOrNull { !it.isNullOrEmpty() } 
            ?: stationLogo?.takeIf { it.isNotEmpty() }
            ?: R.drawable.mfah_logo
    }
}
