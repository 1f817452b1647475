/*
 * Holds one media entry's metadata, engagement counts and seven optional image URLs, and reduces
 * those URLs to a single displayable image.
 */
package com.raltefen

/**
 * Every property has a default; createdAt takes the clock time when the object is built, and
 * copy() keeps the old value.
 */
data class MFAHMediaItem(
    val id: String = "",
    val title: String = "",
    val artistName: String = "",
    val category: String = "Rap",
    val type: String = "video",
    val mediaUrl: String = "",
    val artworkUrl: String? = null,
    val coverUrl: String? = null,
    val albumCover: String? = null,
    val imageUrl: String? = null,
    val thumbnailUrl: String? = null,
    val posterUrl: String? = null,
    val stationLogo: String? = null,
    val plays: Long = 0,
    val likes: Long = 0,
    val shares: Long = 0,
    val comments: Long = 0,
    val saves: Long = 0,
    val trendingScore: Long = 0,
    val spotlight: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Yields a String URL or the Int drawable id, so callers must accept both types. An empty
     * artworkUrl with coverUrl "x" gives "x". Whitespace-only strings still count as present.
     */
    val bestImage: Any
        get() = artworkUrl?.takeIf { it.isNotEmpty() }
            ?: coverUrl?.takeIf { it.isNotEmpty() }
            ?: albumCover?.takeIf { it.isNotEmpty() }
            ?: imageUrl?.takeIf { it.isNotEmpty() }
            ?: thumbnailUrl?.takeIf { it.isNotEmpty() }
            ?: posterUrl?.takeIf { it.isNotEmpty() }
            ?: stationLogo?.takeIf { it.isNotEmpty() }
            ?: R.drawable.mfah_logo
}
