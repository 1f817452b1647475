package com.raltefen

/** Catalogue views the browse tree pages through: every artist once, an artist's albums, and page bounds. */
object AutomotiveCatalogProjection {
    /** Section artists first, then artists credited on tracks; one per id (or name when the id is missing). */
    fun artists(state: CatalogStore.State): List<MfaArtist> =
        (state.sections.flatMap { it.artists.orEmpty() } + state.tracks().flatMap { it.artist.orEmpty() })
            .filter { it.id != null && !it.name.isNullOrBlank() }
            .distinctBy { it.id }

    fun artistAlbums(state: CatalogStore.State, artistId: Int): List<MfaAlbum> {
        val albumIds = state.tracks().filter { track -> track.artist.orEmpty().any { it.id == artistId } }.mapNotNull { it.albumId }.toSet()
        val own = state.sections.flatMap { it.artists.orEmpty() }.filter { it.id == artistId }.flatMap { it.albums.orEmpty() }
        return (own + state.albums().filter { it.id in albumIds }).filter { it.id != null }.distinctBy { it.id }
    }

    /** Indices of page [page] of [pageSize] items among [size]; empty past the end or for a bad page. */
    fun pageBounds(page: Int, pageSize: Int, size: Int): IntRange {
        if (page < 0 || pageSize <= 0) return IntRange.EMPTY
        val start = page.toLong() * pageSize
        if (start >= size) return IntRange.EMPTY
        return start.toInt() until minOf(size.toLong(), start + pageSize).toInt()
    }
}
