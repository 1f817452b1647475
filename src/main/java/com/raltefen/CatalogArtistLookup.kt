/*
 * Finds an artist by id or name among search results, cached catalog sections and track credits,
 * then shows that artist or reports that none matched.
 */
package com.raltefen

import java.util.concurrent.CancellationException

internal suspend fun CatalogActivity.showRequestedArtist(requestedArtistName: String, requestedArtist: Int) {
    try {
        // A blank name falls back to the SEARCH_QUERY intent extra, so the search still has a
        // query.
        val query = requestedArtistName.ifBlank { intent.getStringExtra("SEARCH_QUERY").orEmpty() }
        val found = CatalogStore.search(query)
        sections = CatalogStore.state.value.resolvedSections()
        val apiArtists = found.flatMap { it.artists.orEmpty() }
        val cachedArtists = sections.flatMap { it.artists.orEmpty() }
        val trackArtists = tracks().flatMap { it.artist.orEmpty() }
        // Concatenation order sets priority: API results come before cached sections, which come
        // before track artists. An id only matches when positive, and names match after trimming,
        // ignoring case; for example, id 0 with name "Blue Lake" matches a candidate named " blue
        // lake ".
        val artist = (apiArtists + cachedArtists + trackArtists).firstOrNull { candidate ->
            (requestedArtist > 0 && candidate.id == requestedArtist) ||
                (requestedArtistName.isNotBlank() && candidate.name?.trim().equals(requestedArtistName, ignoreCase = true))
        }
        if (artist != null) {
            showArtist(artist)
        } else {
            status.text = "Artist information was not returned by the catalog."
        }
    } catch (caught: CancellationException) {
        throw caught
    } catch (caught: Exception) {
        status.text = "Artist lookup failed: ${caught.message}"
    }
}
