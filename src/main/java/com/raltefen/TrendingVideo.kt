/*
 * Holds one trending item, and bestImage picks an image to show from several optional URL fields.
 */
package com.raltefen

data class TrendingVideo(

    val title: String = "",

    val videoUrl: String = "",

    val artworkUrl: String? = null,

    val coverUrl: String? = null,

    val albumCover: String? = null,

    val imageUrl: String? = null,

    val thumbnailUrl: String? = null,

    val posterUrl: String? = null,

    val stationLogo: String? = null

) {

    /**
     * Returns the first non-empty URL in the listed order, then a non-empty stationLogo, or else a
     * drawable id, hence the type Any. For example, coverUrl "" and imageUrl "a.jpg" give "a.jpg".
     */
    val bestImage: Any
        get() =
            listOf(
                artworkUrl,
                coverUrl,
                albumCover,
                imageUrl,
                thumbnailUrl,
                posterUrl
            )
                .firstOrNull { !it.isNullOrEmpty() }

                ?: stationLogo?.takeIf {
                    it.isNotEmpty()
                }

                ?: R.drawable.mfah_logo
}
