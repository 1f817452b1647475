/*
 * Turns JSON from a network client and a music bridge into catalogue models with Gson, and most
 * section lists go through decodeSections, which rejects a missing or non-array data field.
 * Paging, search, category, album and station calls each fetch a response and then decode it.
 * getAllCatalogPages and getPlaylistTrack read CatalogStore's cached sections first and fetch the
 * dashboard only when that cache is empty. A saved playlist item is resolved through its parent
 * album, or else through every album in the base sections, and matchPlaylistTrack then checks that
 * one consistent record exists before passing it to the video source resolver.
 */
package com.raltefen

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class CatalogRepository(private val network: MFAHNetworkClient = MFAHNetworkClient()) {
    /**
     * A null next means the server gave no further cursor, so this is the last page.
     */
    data class CatalogPage(val sections: List<MfaDashboardData>, val total: Int, val next: Int?)
    data class PlaylistSongs(val tracks: List<MfaTrack>, val albums: List<MfaAlbum>)

    private val gson = Gson()
    suspend fun getCatalogPage(after: Int = 0): CatalogPage {
        val response = network.getCatalogPage(after)
        val pagination = response.getAsJsonObject("pagination") ?: throw IOException("CATALOG_SCHEMA_MISMATCH: missing pagination")
        /**
         * An absent next_after and a JSON null next_after both give null.
         */
        val next = pagination.get("next_after")?.takeIf { !it.isJsonNull }?.asInt
        /**
         * A cursor must move strictly forward. For example, after=40 with next_after=40 throws, so
         * a caller looping on next cannot fetch the same page again and again.
         */
        if (next != null && next <= after) throw IOException("CATALOG_SCHEMA_MISMATCH: cursor did not advance")
        return CatalogPage(decodeSections(response), pagination.get("total").asInt, next)
    }
    suspend fun getAllCatalogPages(): List<MfaDashboardData> {
        // The store is started before its state is read. An empty resolved list falls back to a
        // fresh dashboard fetch.
        CatalogStore.ensureStarted()
        return CatalogStore.state.value.resolvedSections().ifEmpty { getDashboard() }
    }

    suspend fun search(query: String): List<MfaDashboardData> =
        decodeSearch(network.search(query))

    internal fun decodeSearch(response: JsonObject): List<MfaDashboardData> {
        val data = response.getAsJsonObject("data") ?: throw IOException("CATALOG_SCHEMA_MISMATCH: missing search data")
        // Each missing array becomes an empty list, so search always returns exactly one section,
        // even when nothing matched.
        val albums = data.getAsJsonArray("album")?.map { gson.fromJson(it, MfaAlbum::class.java) } ?: emptyList()
        val tracks = data.getAsJsonArray("track")?.map { gson.fromJson(it, MfaTrack::class.java) } ?: emptyList()
        val artists = data.getAsJsonArray("artist")?.map { gson.fromJson(it, MfaArtist::class.java) } ?: emptyList()
        return listOf(MfaDashboardData(title = "Search results", tracks = tracks, albums = albums, artists = artists))
    }
    suspend fun getCategory(name: String): List<MfaDashboardData> = decodeSections(network.getCategory(name))

    suspend fun getDashboard(): List<MfaDashboardData> = decodeSections(network.getDashboard())

    suspend fun classicalArtists(query: String): List<MfaDashboardData> =
        search(query).map { it.copy(title = "Classical artists", tracks = emptyList(), albums = emptyList()) }

    suspend fun newReleases(limit: Int): MfaNamedList =
        MfaNamedList("New releases", getCategory("New releases").flatMap { it.albums.orEmpty() }.take(limit))

    /** Station playlists; an unreachable server gives none (the row is omitted). */
    suspend fun stationPlaylists(): List<MfaPlaylist> = withContext(Dispatchers.IO) {
        // runCatching turns any bridge, parse or decode failure into an empty list.
        runCatching { decodeSections(JsonParser.parseString(MFAMusicBridge.bundle("getstations", emptyMap())).asJsonObject).flatMap { it.playlists.orEmpty() } }.getOrDefault(emptyList())
    }

    /** Songs of a station playlist (by id) or of a genre/mood list (by its query items), with their albums. */
    suspend fun loadPlaylist(playlist: MfaPlaylist): PlaylistSongs = withContext(Dispatchers.IO) {
        // Query items take precedence. Without them a single playlist_id entry is sent, and a null
        // id becomes an empty string.
        val response = JsonParser.parseString(MFAMusicBridge.bundle("getplaylistsongs", playlist.listQueryItems ?: mapOf("playlist_id" to playlist.id.orEmpty()))).asJsonObject
        val data = response.getAsJsonObject("data") ?: throw IOException("CATALOG_SCHEMA_MISMATCH: missing playlist data")
        gson.fromJson(data, MfaAlbumDetailData::class.java).let { PlaylistSongs(it.tracks.orEmpty(), it.albums.orEmpty()) }
    }
    suspend fun getAlbum(id: Int): MfaAlbum =
        decodeSections(network.getAlbum(id)).flatMap { it.albums.orEmpty() }.firstOrNull { it.id == id }
            ?: throw IOException("ASSET_NOT_FOUND: album $id")

    suspend fun getPlaylistTrack(item: PlaylistItem): MfaTrack {
        // Without a stored album, look the parent album up from the cached tracks.
        val parentId = item.albumId
            ?: CatalogStore.state.value.tracks().firstOrNull { it.id.toString() == item.contentId }?.albumId
        // With a known parent, only that one album is fetched, and the item's contentId must
        // appear among its tracks.
        if (parentId != null) {
            return CatalogProjection.albumTracks(getAlbum(parentId))
                .firstOrNull { it.id.toString() == item.contentId }
                ?.also { MFAHVideoSourceResolver.resolve(it) }
                ?: throw IOException("ASSET_NOT_FOUND: saved song is absent from its original album")
        }
        val baseSections = CatalogStore.state.value.resolvedSections().ifEmpty { getDashboard() }
        val albumIds = baseSections.flatMap { it.albums.orEmpty() }.mapNotNull { it.id }.distinct()
        // The semaphore allows at most four getAlbum calls to run at once. Inside coroutineScope,
        // one failed fetch fails the whole lookup.
        val gate = Semaphore(4)
        val albumSections = coroutineScope {
            albumIds.map { id -> async { gate.withPermit { getAlbum(id) } } }.awaitAll()
        }
        // The fetched albums are added as one extra section so that their tracks become
        // candidates.
        return matchPlaylistTrack(item, baseSections + MfaDashboardData(albums = albumSections))
    }

    internal fun matchPlaylistTrack(item: PlaylistItem, sections: List<MfaDashboardData>): MfaTrack {
        // The content type is compared case-insensitively, so "Track" passes.
        require(item.contentType.lowercase() in setOf("track", "audio", "video")) {
            "SOURCE_UNAVAILABLE: playlist content type needs its original mapping"
        }
        // contentId is trimmed before parsing, so " 42 " gives 42.
        val id = item.contentId.trim().toIntOrNull()
            ?: throw IllegalArgumentException("ASSET_NOT_FOUND: playlist has no original track ID")
        // One record can appear in several places, such as an album's track list and an artist
        // album's track list. distinct drops the duplicates that are equal.
        val candidates = sections.flatMap { data -> buildList<MfaTrack> {
            addAll(data.tracks.orEmpty())
            addAll(data.videos.orEmpty())
            data.albums.orEmpty().forEach { addAll(it.tracks.orEmpty()) }
            data.playlists.orEmpty().forEach { addAll(it.tracks.orEmpty()) }
            data.artists.orEmpty().forEach { artist ->
                addAll(artist.tracks.orEmpty())
                artist.albums.orEmpty().forEach { addAll(it.tracks.orEmpty()) }
            }
        } }.filter { it.id == id }.distinct()
        require(candidates.isNotEmpty()) { "ASSET_NOT_FOUND: saved track is absent from the available catalogue" }
        // All remaining candidates must agree on url, isPaid and isPurchased. Two copies that
        // differ only in isPurchased are rejected.
        require(candidates.map { Triple(it.url, it.isPaid, it.isPurchased) }.distinct().size == 1) {
            "SOURCE_INCOMPATIBLE: conflicting catalogue records for saved track"
        }
        return candidates.first().also {
            // A blank saved mediaUrl accepts the catalogue's url. Any other value must equal it
            // exactly.
            require(item.mediaUrl.isBlank() || item.mediaUrl == it.url) {
                "SOURCE_INCOMPATIBLE: saved source differs from catalogue; review required"
            }
            MFAHVideoSourceResolver.resolve(it)
        }
    }

    internal fun decodeSections(response: JsonObject): List<MfaDashboardData> {
        val data = response.get("data") ?: throw IOException("CATALOG_SCHEMA_MISMATCH: missing data")
        // A missing field and a non-array field are reported as separate mismatches.
        if (!data.isJsonArray) throw IOException("CATALOG_SCHEMA_MISMATCH: data must be an array")
        return try {
            data.asJsonArray.map { gson.fromJson(it, MfaDashboardData::class.java) }
        } catch (error: Exception) {
            // Any per-element decode error is rethrown as an IOException, with the original error
            // kept as its cause.
            throw IOException("CATALOG_SCHEMA_MISMATCH: unable to decode catalogue data", error)
        }
    }
}
