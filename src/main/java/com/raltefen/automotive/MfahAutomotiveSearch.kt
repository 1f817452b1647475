/*
 * Searches catalog browse items and then podcast episode items for a trimmed query. An item
 * matches if its title, subtitle, artist or album title contains the query, ignoring case. The
 * matches from both lists are joined in that order and duplicates are removed.
 */
package com.raltefen.automotive

import androidx.media3.common.MediaItem

class MfahAutomotiveSearch(
    private val repositories: MfahAutomotiveRepositoryBridge = MfahAutomotiveRepositoryBridge()
) {
    suspend fun search(query: String): List<MediaItem> {
        val normalized = query.trim()
        // A blank or whitespace-only query returns an empty list before either repository is
        // called.
        if (normalized.isEmpty()) return emptyList()

        return (
            repositories.catalogBrowseItems().filter { it.matches(normalized) } +
                repositories.podcastEpisodeItems().filter { it.matches(normalized) }
            )
            // Drop duplicates that share id, title and album title, keeping the first occurrence.
            .distinctBy {
                // A null title or album title becomes an empty string, so an item with a null
                // title and one with an empty title give equal keys.
                SearchKey(
                    mediaId = it.mediaId,
                    title = it.mediaMetadata.title?.toString().orEmpty(),
                    albumTitle = it.mediaMetadata.albumTitle?.toString().orEmpty()
                )
            }
    }

    private fun MediaItem.matches(query: String): Boolean {
        val metadata = mediaMetadata
        return listOf(
            metadata.title,
            metadata.subtitle,
            metadata.artist,
            metadata.albumTitle
        ).any { value ->
            value?.contains(query, ignoreCase = true) == true
        }
    }

    /**
     * Data class equality lets distinctBy compare all three fields at once.
     */
    private data class SearchKey(
        val mediaId: String,
        val title: String,
        val albumTitle: String
    )
}
