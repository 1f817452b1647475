/*
 * Keeps playlist entries as Firestore documents in the "playlist_items" collection, linked to a
 * playlist by their playlistId field, and turns those entries into Media3 MediaItems for playback.
 * items reads and orders one playlist's entries. resolve builds a MediaItem for one entry: films
 * and episodes come from local fixtures, and every other content type goes to CatalogRepository.
 * add stores a new entry for the signed-in user, and delete removes all entries before removing
 * the playlist document.
 */
package com.raltefen

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.fixtures.FilmFixtures
import kotlinx.coroutines.tasks.await

class SavedPlaylistRepository {
    private val db = FirebaseFirestore.getInstance()

    suspend fun items(playlistId: String): List<PlaylistItem> =
        db.collection("playlist_items")
            .whereEqualTo("playlistId", playlistId)
            .get().await().documents
            .mapNotNull { it.toObject(PlaylistItem::class.java)?.copy(itemId = it.id) }
            .sortedBy { it.sortOrder ?: it.addedAt }

    /**
     * The content type is matched without regard to case. An asset missing from the fixtures
     * throws an IllegalStateException whose message starts with ASSET_NOT_FOUND.
     */
    suspend fun resolve(item: PlaylistItem): MediaItem = when (item.contentType.lowercase()) {
        "film" -> {
            val film = FilmFixtures.filmFixtures.firstOrNull { it.id.toString() == item.contentId }
                ?: throw IllegalStateException("ASSET_NOT_FOUND: original film ${item.contentId}")
            video("film:${film.id}", film.title, film.creatorName, film.posterUrl, MFAHVideoSourceResolver.resolve(film).orEmpty())
        }
        "episode" -> {
            // The series is chosen by albumId, and the episode is then searched across all of its
            // seasons.
            val series = CreatorFixtures.sitcomFixtures.firstOrNull { it.id == item.albumId }
                ?: throw IllegalStateException("ASSET_NOT_FOUND: original series ${item.albumId}")
            val episode = series.seasons.flatMap { it.episodes }
                .firstOrNull { it.id.toString() == item.contentId }
                ?: throw IllegalStateException("ASSET_NOT_FOUND: original episode ${item.contentId}")
            video(
                "episode:${series.id}:${episode.id}",
                episode.title,
                series.title,
                episode.thumbnailUrl.ifBlank { series.posterUrl },
                episode.videoUrl,
            )
        }
        else -> SharedMediaItems.track(CatalogRepository().getPlaylistTrack(item))
    }

    suspend fun add(playlistId: String, original: PlaylistItem) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: throw IllegalStateException("Sign in to edit playlists")
        require(original.contentId.isNotBlank()) { "Original content ID is missing" }
        // document() with no path creates a fresh ID, which is reused as itemId so the stored
        // field matches the document ID.
        val doc = db.collection("playlist_items").document()
        doc.set(original.copy(itemId = doc.id, playlistId = playlistId, addedByUid = uid, addedAt = System.currentTimeMillis())).await()
    }

    suspend fun delete(playlistId: String) {
        // Items are removed in write batches of 400 before the playlist document itself.
        items(playlistId).chunked(400).forEach { batch ->
            val commit = db.batch()
            // Each batch commits before the next one is built, so a failure partway leaves earlier
            // batches deleted and the playlist document still in place.
            batch.forEach { commit.delete(db.collection("playlist_items").document(it.itemId)) }
            commit.commit().await()
        }
        db.collection("playlists").document(playlistId).delete().await()
    }

    companion object {
        /**
         * A blank artwork string sets no artwork URI. The item is marked playable but not
         * browsable.
         */
        fun video(id: String, title: String, creator: String, artwork: String, source: String): MediaItem =
            MediaItem.Builder()
                .setMediaId(id)
                .setUri(MFAHVideoSourceResolver.requireDirectSource(source))
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(title)
                        .setArtist(creator)
                        .setArtworkUri(artwork.ifBlank { null }?.let { Uri.parse(ArchiveAssetLocations.currentLocation(it)) })
                        .setIsPlayable(true)
                        .setIsBrowsable(false)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_VIDEO)
                        .build(),
                )
                .build()
    }
}
