/*
 * Builds the browse tree, search results and single playable items that a Media3 session hands to
 * phone and car controllers, turning string media ids into MediaItem lists. Most public methods
 * are thin wrappers over children, which dispatches on exact ids such as mfah:root and on prefixes
 * such as album:, show: or playlist:, reading one CatalogStore snapshot after starting the store.
 * item finds a browsable node by listing its likely parent and matching the id, while resolve
 * builds one item for the track:, podcast: and radio: id shapes. Data comes from CatalogStore,
 * PodcastRepository, RadioRepository, the signed-in Firebase user's Firestore playlists and a
 * private recent-play preference file; folder and radioItem build the metadata.
 */
package com.raltefen

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

/**
 * The context is only used to read the recent-play preferences; with null, the recent folder comes
 * back empty.
 */
class MFAHMediaLibrary(private val context: Context? = null) {
    companion object {
        // Car browse nodes (sections, their folders and id prefixes); the prefixes reuse the phone tree's ids.
        const val AUTOMOTIVE_ROOT = "mfah:root"
        const val AUTOMOTIVE_SECTION_MUSIC = "mfah:car:music"
        const val AUTOMOTIVE_SECTION_PODCASTS = "mfah:car:podcasts"
        const val AUTOMOTIVE_SECTION_AUDIO_BOOKS = "mfah:car:audiobooks"
        const val AUTOMOTIVE_SECTION_VIDEOS = "mfah:car:videos"
        const val AUTOMOTIVE_PLAYLISTS = "mfah:car:playlists"
        const val AUTOMOTIVE_ALBUMS = "mfah:car:albums"
        const val AUTOMOTIVE_TRACKS = "mfah:car:tracks"
        const val AUTOMOTIVE_VIDEOS = "mfah:car:videos:all"
        const val AUTOMOTIVE_GENRES = "mfah:car:genres"
        const val AUTOMOTIVE_ARTISTS = "mfah:car:artists"
        const val AUTOMOTIVE_PODCASTS = "mfah:car:podcasts:feeds"
        const val AUTOMOTIVE_AUDIOBOOKS = "mfah:car:audiobooks:all"
        const val AUTOMOTIVE_NEWEST_EPISODES = "mfah:car:podcasts:newest"
        const val AUTOMOTIVE_FEATURED_ALBUMS = "mfah:car:featured"
        const val AUTOMOTIVE_AUDIO_BOOK_GENRE = "mfah:car:audiobooks:genres"
        const val AUTOMOTIVE_AUDIO_BOOK_YEARS = "mfah:car:audiobooks:years"
        const val AUTOMOTIVE_COLLECTIONS = "mfah:car:collections"
        const val AUTOMOTIVE_SAVED = "mfah:car:saved"
        const val AUTOMOTIVE_RECENT = "mfah:car:recent"
        const val AUTOMOTIVE_NEW_RELEASES = "mfah:car:new"
        const val AUTOMOTIVE_RANDOM = "mfah:car:random"
        const val AUTOMOTIVE_VIDEO_GENRES = "mfah:car:videos:genres"
        const val AUTOMOTIVE_VIDEO_PLAYLISTS = "mfah:car:videos:playlists"
        const val AUTOMOTIVE_VIDEO_COLLECTIONS = "mfah:car:videos:collections"
        const val AUTOMOTIVE_VIDEO_SAVED = "mfah:car:videos:saved"
        const val AUTOMOTIVE_VIDEO_RECENT = "mfah:car:videos:recent"
        const val AUTOMOTIVE_VIDEO_MORE = "mfah:car:videos:more"
        const val AUTOMOTIVE_PLAYLIST_PREFIX = "catalogPlaylist:"
        const val AUTOMOTIVE_ALBUM_PREFIX = "album:"
        const val AUTOMOTIVE_AUDIO_BOOK_GENRE_PREFIX = "mfah:car:audiobooks:genre:"
        const val AUTOMOTIVE_AUDIO_BOOK_YEAR_PREFIX = "mfah:car:audiobooks:year:"
        const val AUTOMOTIVE_AUDIO_BOOK_PREFIX = "mfah:car:audiobook:"
        const val AUTOMOTIVE_PODCAST_PREFIX = "show:"
        const val AUTOMOTIVE_GENRE_PREFIX = "section:"
        const val AUTOMOTIVE_ARTIST_PREFIX = "artist:"
    }

    suspend fun playlists() = children("mfah:playlists")
    suspend fun albums() = children("mfah:albums")
    suspend fun tracks() = children("mfah:songs")
    /** Callers check the video gate first. */
    suspend fun videos() = children("mfah:musicVideos", allowVideo = true)
    /**
     * Filtering the home list drops its leading recent folder, leaving one section: node per
     * titled section that has albums.
     */
    suspend fun genres() = children("mfah:home").filter { it.mediaId.startsWith("section:") }
    suspend fun artists() = children("mfah:artists")
    suspend fun podcastFeeds() = children("mfah:podcasts")
    /** The catalogue holds no audiobooks. */
    suspend fun audioBookChildren(parentId: String): List<MediaItem> = emptyList()
    /**
     * Each episode is paired with its show so the show survives sorting; only published audio
     * episodes are kept, newest publishedAt first, capped at 30. An episode whose item build
     * throws is dropped alone, and the URI is cleared so the listed item carries no stream.
     */
    suspend fun newestEpisodes() = PodcastRepository().getPodcasts().flatMap { show -> show.episodes.map { show to it } }
        .filter { (_, episode) -> episode.isPublished && episode.mediaType.equals("AUDIO", true) }.sortedByDescending { it.second.publishedAt }.take(30)
        .mapNotNull { (show, episode) -> runCatching { SharedMediaItems.episode(show, episode).buildUpon().setUri(null as Uri?).build() }.getOrNull() }
    /** Folders of a car section; video folders only for this app's own controller. */
    suspend fun automotiveChildren(parentId: String, ownApp: Boolean): List<MediaItem> = when (parentId) {
        AUTOMOTIVE_SECTION_MUSIC -> listOf(AUTOMOTIVE_FEATURED_ALBUMS to "Featured albums", AUTOMOTIVE_NEW_RELEASES to "New releases", AUTOMOTIVE_ALBUMS to "Albums", AUTOMOTIVE_ARTISTS to "Artists", AUTOMOTIVE_TRACKS to "Songs", AUTOMOTIVE_GENRES to "Genres", AUTOMOTIVE_PLAYLISTS to "Playlists", AUTOMOTIVE_COLLECTIONS to "Collections", AUTOMOTIVE_SAVED to "Saved", AUTOMOTIVE_RECENT to "Recent")
        AUTOMOTIVE_SECTION_PODCASTS -> listOf(AUTOMOTIVE_PODCASTS to "Podcasts", AUTOMOTIVE_NEWEST_EPISODES to "Newest episodes")
        AUTOMOTIVE_SECTION_AUDIO_BOOKS -> listOf(AUTOMOTIVE_AUDIOBOOKS to "Audiobooks")
        AUTOMOTIVE_SECTION_VIDEOS -> if (ownApp) listOf(AUTOMOTIVE_VIDEOS to "Videos", AUTOMOTIVE_VIDEO_PLAYLISTS to "Video playlists") else emptyList()
        else -> emptyList()
    }.map { (id, title) -> folder(id, title) }
    /**
     * Keeps only catalog playlists, leaving out the user's Firestore playlist: entries that
     * savedCurations returns.
     */
    suspend fun collections() = children("mfah:playlists").filter { it.mediaId.startsWith("catalogPlaylist:") }
    suspend fun saved() = children("mfah:library")
    suspend fun recent() = children("mfah:recent")
    /**
     * Albums of every resolved section titled exactly New releases, in section order; albums
     * without an id are dropped, and unlike section: browsing, duplicates are not removed.
     */
    suspend fun newReleases() = CatalogStore.state.value.resolvedSections().filter { it.title == "New releases" }.flatMap { it.albums.orEmpty() }
        .mapNotNull { album -> album.id?.let { folder("album:$it", album.title.orEmpty(), MFAHArtwork.album(album)) } }
    /** Video items of the signed-in member's saved playlists; callers check the video gate first. */
    suspend fun playlistVideos(): List<MediaItem> {
        // With no signed-in user there is nothing to look up.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return emptyList()
        val firestore = FirebaseFirestore.getInstance()
        // Ids of playlists owned by this user, collected into a set before one items query is run
        // per playlist.
        val mine = firestore.collection("playlists").whereEqualTo("ownerUid", uid).get().await().documents.map { it.id }.toSet()
        // Queries run one after another, one per playlist; rows that do not map or are not video
        // are skipped, and a track lookup that throws skips only that row.
        return mine.flatMap { firestore.collection("playlist_items").whereEqualTo("playlistId", it).get().await().documents }
            .mapNotNull { it.toObject(PlaylistItem::class.java)?.takeIf { item -> item.contentType.equals("video", true) } }
            .mapNotNull { item -> runCatching { CatalogRepository().getPlaylistTrack(item) }.getOrNull()?.let { SharedMediaItems.track(it, browseOnly = true) } }
    }
    suspend fun savedPodcasts() = children("mfah:followed")
    suspend fun savedCurations() = children("mfah:playlists").filter { it.mediaId.startsWith("playlist:") }
    /**
     * Same result as search.
     */
    suspend fun queryChildren(query: String) = search(query)

    /**
     * Shares its id with AUTOMOTIVE_ROOT.
     */
    fun root() = folder("mfah:root", "MFAH")

    /**
     * Ids are tested in a fixed order and the first match returns; anything unmatched gives an
     * empty list. Video nodes answer only when allowVideo is true, otherwise mfah:videos and
     * mfah:musicVideos fall through to the empty result.
     */
    suspend fun children(id: String, allowVideo: Boolean = false): List<MediaItem> {
        // The store is started before its state is read; the snapshot taken next is used for the
        // whole call.
        CatalogStore.ensureStarted()
        val catalog = CatalogStore.state.value
        if (id == "mfah:videos" && allowVideo) {
            return listOf("movies" to "MOVIES", "sitcoms" to "SITCOMS",
                "microdramas" to "MICRODRAMAS", "musicVideos" to "MUSIC VIDEOS").map { folder("mfah:${it.first}", it.second) }
        }
        // Keeps video tracks that have an albumId, the mirror of the audio filter in audioItems.
        if (id == "mfah:musicVideos" && allowVideo) return catalog.tracks()
            .filter { CatalogProjection.isVideo(it) && it.albumId != null }
            .map { SharedMediaItems.track(it, browseOnly = true) }
        if (id == "mfah:root") return listOf("home" to "Home", "music" to "Music", "radio" to "Radio", "podcasts" to "Podcasts", "library" to "Library").map { folder("mfah:${it.first}", it.second) }
        if (id == "mfah:music") return listOf("artists" to "Artists", "albums" to "Albums", "songs" to "Songs", "playlists" to "Playlists").map { folder("mfah:${it.first}", it.second) }
        // The recent folder comes first, then one folder per section with albums; sections without
        // a title are skipped and repeated titles collapse to one folder.
        if (id == "mfah:home") {
            return buildList {
                add(folder("mfah:recent", "Recent / continue listening"))
                // The title is URI-encoded into the id, so New releases becomes
                // section:New%20releases and a title containing a colon cannot break parsing.
                addAll(catalog.sections.filter { !it.albums.isNullOrEmpty() }.mapNotNull { section -> section.title?.let { folder("section:${Uri.encode(it)}", it) } }.distinctBy { it.mediaId })
            }
        }
        if (id.startsWith("section:")) {
            // Decodes everything after the first colon, so section:New%20releases matches sections
            // titled New releases; albums from all matching sections are merged and deduplicated
            // by id.
            val title = Uri.decode(id.substringAfter(':'))
            return catalog.resolvedSections().filter { it.title == title }
                .flatMap { it.albums.orEmpty() }.distinctBy { it.id }
                .mapNotNull { album -> album.id?.let { folder("album:$it", album.title.orEmpty(), MFAHArtwork.album(album)) } }
        }
        if (id == "mfah:library") return listOf(folder("mfah:playlists", "Saved playlists"), folder("mfah:followed", "Followed podcasts"), folder("mfah:recent", "Recent / continue listening"))
        if (id == "mfah:recent") {
            // Each preference key is a media id and larger Long values sort first, non-Long values
            // counting as 0; for example {a=5, b=9, c="x"} gives b, a, c, capped at 30 keys.
            val identifiers = context?.getSharedPreferences("mfah_recent", Context.MODE_PRIVATE)?.all.orEmpty()
                .entries.sortedByDescending { it.value as? Long ?: 0L }.take(30).map { it.key }
            // Catalog audio items indexed by id, so a recent key matching a catalog track is
            // reused without any lookup; other keys not starting with radio: or podcast: are
            // dropped.
            val available = audioItems(catalog.tracks()).associateBy { it.mediaId }
            // Radio and podcast entries are not in the catalog and are resolved on demand, without a playback URI.
            return identifiers.mapNotNull { key ->
                available[key] ?: if (key.startsWith("radio:") || key.startsWith("podcast:")) {
                    try {
                        resolve(key)?.buildUpon()?.setUri(null as Uri?)?.build()
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so the coroutine still stops; any other failure
                        // drops only that entry.
                        throw error
                    } catch (error: Exception) {
                        null
                    }
                } else null
            }
        }
        if (id == "mfah:followed") {
            val repository = PodcastRepository()
            val followedIds = repository.getFollowedPodcastIds()
            // Order follows getPodcasts, not the followed-id list.
            return repository.getPodcasts().filter { it.id in followedIds }.map { folder("show:${it.id}", it.title, it.artworkUrl) }
        }
        if (id == "mfah:albums") return catalog.albums().mapNotNull { album -> album.id?.let { folder("album:$it", album.title.orEmpty(), MFAHArtwork.album(album)) } }
        if (id.startsWith("album:")) {
            // A non-numeric id such as album:abc gives an empty list.
            val albumId = id.substringAfter(':').toIntOrNull() ?: return emptyList()
            // The snapshot's details are tried first; on a miss the album is fetched and passed to
            // CatalogStore.mergeAlbum before its tracks are listed.
            val album = catalog.details[albumId] ?: CatalogRepository().getAlbum(albumId).also { CatalogStore.mergeAlbum(it) }
            return audioItems(CatalogProjection.albumTracks(album))
        }
        if (id == "mfah:songs") return audioItems(catalog.tracks())
        if (id == "mfah:artists") return AutomotiveCatalogProjection.artists(catalog).map {
            folder("artist:${it.id}", it.name.orEmpty(), MFAHArtwork.artist(it))
        }
        if (id.startsWith("artist:")) {
            // A non-numeric artist id gives an empty list.
            val artistId = id.substringAfter(':').toIntOrNull() ?: return emptyList()
            return AutomotiveCatalogProjection.artistAlbums(catalog, artistId).map {
                folder("album:${it.id}", it.title.orEmpty(), MFAHArtwork.album(it))
            }
        }
        if (id == "mfah:podcasts") return PodcastRepository().getPodcasts().map { folder("show:${it.id}", it.title, it.artworkUrl) }
        if (id.startsWith("show:")) {
            // The show id is everything after the first colon; an unknown show gives an empty
            // list.
            val show = PodcastRepository().getPodcast(id.substringAfter(':')) ?: return emptyList()
            // Published audio episodes only, with the URI cleared; an episode whose item build
            // throws is skipped.
            return show.episodes
                .filter { it.isPublished && it.mediaType.equals("AUDIO", true) }
                .mapNotNull {
                    runCatching { SharedMediaItems.episode(show, it).buildUpon().setUri(null as Uri?).build() }.getOrNull()
                }
        }
        if (id == "mfah:playlists") {
            // Playlists are collected across all sections, those without an id dropped and repeats
            // across sections removed by id.
            val catalogPlaylists = catalog.sections
                .flatMap { it.playlists.orEmpty() }
                .filter { it.id != null }
                .distinctBy { it.id }
                .map { folder("catalogPlaylist:${it.id}", it.title.orEmpty(), it.media?.thumbnail) }
            // With no signed-in user only catalog playlists are returned; a missing title becomes
            // an empty string.
            val userPlaylists = FirebaseAuth.getInstance().currentUser?.uid?.let { uid ->
                FirebaseFirestore.getInstance().collection("playlists").whereEqualTo("ownerUid", uid)
                    .get().await().documents.map { folder("playlist:${it.id}", it.getString("title").orEmpty()) }
            }.orEmpty()
            return catalogPlaylists + userPlaylists
        }
        if (id.startsWith("catalogPlaylist:")) {
            // Ids are compared as strings, so catalogPlaylist:7 matches id 7; the first match wins
            // and an unknown id gives an empty list.
            val playlist = catalog.sections.flatMap { it.playlists.orEmpty() }
                .firstOrNull { it.id?.toString() == id.substringAfter(':') }
            return audioItems(playlist?.tracks.orEmpty())
        }
        if (id.startsWith("playlist:")) {
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return emptyList()
            val playlistId = id.substringAfter(':')
            val firestore = FirebaseFirestore.getInstance()
            // The playlist document's ownerUid must equal the current user; a missing document has
            // no ownerUid and also yields an empty list.
            if (firestore.collection("playlists").document(playlistId).get().await().getString("ownerUid") != uid) return emptyList()
            val rows = firestore.collection("playlist_items").whereEqualTo("playlistId", playlistId)
                .get().await().documents.sortedBy { it.getLong("sortOrder") ?: it.getLong("addedAt") ?: 0L }
            // Only track or audio content types pass, case-insensitive; rows whose lookup throws
            // or resolves to a video track are skipped.
            return rows.mapNotNull { row -> row.toObject(PlaylistItem::class.java)?.takeIf { it.contentType.lowercase() in setOf("track", "audio") } }
                .mapNotNull { entry -> runCatching { CatalogRepository().getPlaylistTrack(entry) }.getOrNull()?.takeIf { !CatalogProjection.isVideo(it) }?.let { SharedMediaItems.track(it, browseOnly = true) } }
        }
        // Stations are listed without a stream URI; resolve adds it when one is played.
        if (id == "mfah:radio") return RadioRepository.stations.map { radioItem(it, false) }
        return emptyList()
    }

    suspend fun search(query: String): List<MediaItem> {
        // A blank query returns before the store is started.
        if (query.isBlank()) return emptyList()
        CatalogStore.ensureStarted()
        val catalog = CatalogStore.search(query)
        // Catalog matches come first: audio tracks, then albums and artists that have ids.
        val music = audioItems(CatalogProjection.tracks(catalog, CatalogStore.state.value.details)) +
            catalog.flatMap { it.albums.orEmpty() }.filter { it.id != null }.map { folder("album:${it.id}", it.title.orEmpty(), MFAHArtwork.album(it)) } +
            catalog.flatMap { it.artists.orEmpty() }.filter { it.id != null }.map { folder("artist:${it.id}", it.name.orEmpty(), MFAHArtwork.artist(it)) }
        // Each of playlists, podcasts and radio is listed whole and filtered by a case-insensitive
        // title match; a failing category is logged and adds nothing while the others still
        // contribute.
        val secondary = listOf("mfah:playlists", "mfah:podcasts", "mfah:radio").flatMap { parent ->
            try {
                children(parent).filter { it.mediaMetadata.title.toString().contains(query, ignoreCase = true) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("MFAH_LIBRARY", "Search category unavailable: $parent", error)
                emptyList()
            }
        }
        // distinctBy keeps the first item for each id, so a catalog match wins over a secondary
        // one.
        return (music + secondary).distinctBy { it.mediaId }
    }

    /**
     * Browsable ids are found by listing a likely parent and matching, so album:12 builds the
     * whole mfah:albums list; ids with none of these prefixes go to resolve.
     */
    suspend fun item(id: String, allowVideo: Boolean = false): MediaItem? {
        if (id == "mfah:root") return root()
        if (id == "mfah:videos" && allowVideo) return folder(id, "Videos")
        val parents = when {
            id.startsWith("album:") -> listOf("mfah:albums")
            id.startsWith("artist:") -> listOf("mfah:artists")
            id.startsWith("playlist:") -> listOf("mfah:playlists")
            id.startsWith("catalogPlaylist:") -> listOf("mfah:playlists")
            id.startsWith("show:") -> listOf("mfah:podcasts")
            id.startsWith("section:") -> listOf("mfah:home")
            // Four parents are searched in order, so mfah:recent is found among the mfah:library
            // folders; mfah:videos only adds folders when allowVideo is true.
            id.startsWith("mfah:") -> listOf("mfah:root", "mfah:music", "mfah:library", "mfah:videos")
            else -> null
        }
        if (parents != null) return parents.flatMap { children(it, allowVideo) }.firstOrNull { it.mediaId == id }
        return resolve(id, allowVideo)
    }

    suspend fun resolve(id: String, allowVideo: Boolean = false): MediaItem? {
        // Splits on every colon, so the track and podcast shapes must have exactly three parts and
        // an id with extra colons returns null.
        val parts = id.split(':')
        return when (parts.firstOrNull()) {
            "track" -> {
                if (parts.size != 3) return null
                val albumId = parts[1].toIntOrNull() ?: return null
                val trackId = parts[2].toIntOrNull() ?: return null
                // track:12:345 fetches album 12 through the repository rather than the snapshot
                // and picks track 345; a video track is returned only with allowVideo.
                val album = CatalogRepository().getAlbum(albumId)
                val track = CatalogProjection.albumTracks(album).firstOrNull { it.id == trackId } ?: return null
                if (CatalogProjection.isVideo(track) && !allowVideo) return null
                SharedMediaItems.track(track)
            }
            "podcast" -> {
                if (parts.size != 3) return null
                val show = PodcastRepository().getPodcast(parts[1]) ?: return null
                // Only an audio episode with the matching id resolves.
                val episode = show.episodes.firstOrNull { it.id == parts[2] && it.mediaType.equals("AUDIO", true) } ?: return null
                SharedMediaItems.episode(show, episode)
            }
            "radio" -> RadioRepository.stations.firstOrNull { it.id == parts.getOrNull(1) }?.let { radioItem(it, playable = true) }
            else -> null
        }
    }

    /**
     * Drops video tracks and tracks without an albumId, then builds browse-only items.
     */
    private fun audioItems(tracks: List<MfaTrack>) =
        tracks.filter { !CatalogProjection.isVideo(it) && it.albumId != null }
            .map { SharedMediaItems.track(it, browseOnly = true) }

    /**
     * The playable flag only decides whether the stream URI is set; the metadata always marks a
     * playable, non-browsable radio station. Artwork is used only when getBestImage returns a
     * String.
     */
    private fun radioItem(station: RadioStation, playable: Boolean): MediaItem {
        val builder = MediaItem.Builder().setMediaId("radio:${station.id}")
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(station.name)
                    .setArtist(station.subtitle)
                    .setArtworkUri((station.getBestImage() as? String)?.let(Uri::parse))
                    .setIsPlayable(true)
                    .setIsBrowsable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                    .build()
            )
        if (playable) builder.setUri(station.streamUrl)
        return builder.build()
    }

    /**
     * Folders are browsable and not playable; a null or blank artwork string leaves no artwork
     * URI.
     */
    fun folder(id: String, title: String, artwork: String? = null): MediaItem =
        MediaItem.Builder().setMediaId(id)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setIsBrowsable(true).setIsPlayable(false)
                .setArtworkUri(artwork?.takeIf { it.isNotBlank() }?.let(Uri::parse)).build()).build()
}
