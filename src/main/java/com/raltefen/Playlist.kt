/*
 * Holds one playlist document read from Firestore; every field has a default, giving the
 * no-argument constructor Firestore needs for mapping, and unknown document fields are ignored.
 * Both timestamps default to construction time.
 */
package com.raltefen

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class Playlist(
    val playlistId: String = "",
    val ownerUid: String = "",
    val title: String = "",
    val description: String = "",
    val artworkUrl: String? = null,
    val coverUrl: String? = null,
    val albumCover: String? = null,
    val imageUrl: String? = null,
    val thumbnailUrl: String? = null,
    val posterUrl: String? = null,
    val stationLogo: String? = null,
    val itemCount: Int = 0,
    @JvmField val isPublic: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Checks the artwork field, then the fallbacks in order.
     * If no image is set, it returns the drawable resource ID.
     */
    fun getBestImage(): Any {
        // Null and empty strings both fall through: an empty artworkUrl with a set coverUrl yields
        // coverUrl. Callers receive either a String or an Int.
        return artworkUrl?.takeIf { it.isNotEmpty() }
            ?: coverUrl?.takeIf { it.isNotEmpty() }
            ?: albumCover?.takeIf { it.isNotEmpty() }
            ?: imageUrl?.takeIf { it.isNotEmpty() }
            ?: thumbnailUrl?.takeIf { it.isNotEmpty() }
            ?: posterUrl?.takeIf { it.isNotEmpty() }
            ?: stationLogo?.takeIf { it.isNotEmpty() }
            ?: R.drawable.mfah_logo
    }
}
