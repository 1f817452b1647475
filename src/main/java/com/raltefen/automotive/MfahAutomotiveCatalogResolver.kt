package com.raltefen.automotive

import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import com.raltefen.CatalogProjection
import com.raltefen.CatalogRepository
import com.raltefen.CatalogStore
import com.raltefen.MFAHVideoSourceResolver
import com.raltefen.MfaTrack

class MfahAutomotiveCatalogResolver(
  private val repository: CatalogRepository = CatalogRepository()
) {
  /**
   * Resolves a track id against the catalog. The caller supplies only the id,
   * never a source URL; returns null when the track can't be matched unambiguously.
   */
  suspend fun resolve(requestedMediaId: String): MediaItem? {
    // Only integer ids are accepted after trimming. Anything else resolves to null.
    val trackId = requestedMediaId.trim().toIntOrNull() ?: return null
    CatalogStore.ensureStarted()
    val cachedTrack = CatalogStore.state.value.tracks().firstOrNull { it.id == trackId }
    // A cached track with an album is re-read from that album. If the album no longer lists the
    // id, the result is null with no dashboard fallback. Videos never resolve.
    cachedTrack?.albumId?.let { albumId ->
      val authoritativeTrack = repository.getAlbum(albumId)
        .let(CatalogProjection::albumTracks)
        .firstOrNull { it.id == trackId }
        ?: return null
      if (CatalogProjection.isVideo(authoritativeTrack)) return null
      return buildTrustedMediaItem(
        track = authoritativeTrack,
        source = MFAHVideoSourceResolver.resolve(authoritativeTrack)
      )
    }

    val matchingTracks = allCatalogTracks().filter { it.id == trackId }.distinct()
    if (matchingTracks.isEmpty()) return null

    // The same id can appear in several dashboard sections. Copies that disagree on URL or on the
    // paid and purchased flags make the match ambiguous.
    val trustBoundaries = matchingTracks
      .map { Triple(it.url, it.isPaid, it.isPurchased) }
      .distinct()
    if (trustBoundaries.size != 1) return null

    val track = matchingTracks.first()
    // A source that cannot be resolved yields null instead of throwing.
    val source = try {
      MFAHVideoSourceResolver.resolve(track)
    } catch (e: Exception) {
      return null
    }
    // Only http and https sources are accepted, in any letter case.
    if (!isPlayableHttpUrl(source)) return null

    return buildTrustedMediaItem(track = track, source = source)
  }

  private suspend fun allCatalogTracks(): List<MfaTrack> {
    return repository.getDashboard().flatMap { page ->
      page.tracks.orEmpty() +
        page.videos.orEmpty() +
        page.albums.orEmpty().flatMap { it.tracks.orEmpty() } +
        page.playlists.orEmpty().flatMap { it.tracks.orEmpty() } +
        page.artists.orEmpty().flatMap { artist ->
          artist.tracks.orEmpty() + artist.albums.orEmpty().flatMap { it.tracks.orEmpty() }
        }
    }
  }

  private fun buildTrustedMediaItem(track: MfaTrack, source: String): MediaItem {
    val metadata = MediaMetadata.Builder()
      .setTitle(track.title)
      .setIsBrowsable(false)
      .setIsPlayable(true)
    return MediaItem.Builder()
      .setMediaId(track.id.toString())
      .setUri(Uri.parse(source))
      .setMediaMetadata(metadata.build())
      .build()
  }

  private fun isPlayableHttpUrl(value: String): Boolean {
    return value.startsWith(prefix = "https://", ignoreCase = true) ||
      value.startsWith(prefix = "http://", ignoreCase = true)
  }
}
