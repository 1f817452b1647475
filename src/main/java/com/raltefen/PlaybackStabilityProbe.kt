/*
 * Writes a JSON inventory of the sitcom fixtures, then builds a list of media items for one chosen
 * group and plays each one through a MediaBrowser connected to MfahPlaybackService. For each item
 * the probe waits until the player is playing and ready, and checks that the position advances at
 * least ten seconds over eleven. It then seeks to 30 seconds when the item is seekable and checks
 * that playback resumes. Results go into a per-group report file that is rewritten after every
 * item. Player calls run through runOnMainSync, while the waits and sleeps happen on the
 * instrumentation thread.
 */
package com.raltefen

import android.app.Instrumentation
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.raltefen.fixtures.FilmFixtures
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class PlaybackStabilityProbe : Instrumentation() {
    private var group = "reels"

    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        // The "group" argument picks which item list is probed; when it is absent, the default
        // "reels" stays.
        group = arguments?.getString("group") ?: group
        // Instrumentation.start() runs onStart on a new thread, so the blocking waits below do not
        // stall onCreate.
        start()
    }

    override fun onStart() {
        var browser: MediaBrowser? = null
        val report = JSONArray()
        try {
            val sitcomInventory = JSONArray()
            for (series in CreatorFixtures.sitcomFixtures)
                for (season in series.seasons)
                    for (episode in season.episodes) {
                        // Artwork takes the first non-blank value, in this order: episode
                        // thumbnail, season poster, series poster.
                        val art = episode.thumbnailUrl.ifBlank { season.posterUrl.ifBlank { series.posterUrl } }
                        // parentMatches records whether the episode's own series id, season id and
                        // season number agree with the series and season it was found under.
                        sitcomInventory.put(JSONObject()
                            .put("seriesId", series.id).put("series", series.title)
                            .put("seasonId", season.id).put("season", season.seasonNumber)
                            .put("episodeId", episode.id).put("episode", episode.episodeNumber)
                            .put("title", episode.title).put("source", episode.videoUrl)
                            .put("artwork", art)
                            .put("parentMatches", episode.seriesId == series.id && episode.seasonId == season.id && episode.seasonNumber == season.seasonNumber))
                    }
            File(targetContext.filesDir, "build46-series-inventory.json").writeText(sitcomInventory.toString(2))

            val items = runBlocking {
                when (group) {
                    "reels" -> ReelsRepository().getReels().map { video("reel:${it.id}", it.caption, it.videoUrl) }
                    "all_series", "sitcoms" -> CreatorFixtures.sitcomFixtures.flatMap { series -> series.seasons.flatMap { it.episodes }.filter {
                        // "all_series" keeps every episode, while "sitcoms" keeps only season 7 of
                        // series 870 plus S1 E1 of series 800.
                        group == "all_series" || (series.id == 870 && it.seasonNumber == 7) || (series.id == 800 && it.seasonNumber == 1 && it.episodeNumber == 1)
                    }.map { video("episode:${series.id}:${it.id}", "${series.title} S${it.seasonNumber} E${it.episodeNumber}: ${it.title}", it.videoUrl) } }
                    "cinema" -> FilmFixtures.filmFixtures.map { video("film:${it.id}", it.title, it.videoUrl) }
                    "videos" -> {
                        val repository = CatalogRepository()
                        listOf("Tems", "Mannywellz", "Leela James", "TRYING TO GET BY").flatMap { query ->
                            val artists = repository.search(query)
                            // Each distinct album id is fetched once and mapped to its result, so
                            // an album shared by several artists is requested only once per query.
                            val albums = artists.flatMap { it.albums.orEmpty() }.mapNotNull { it.id }.distinct().associateWith { repository.getAlbum(it) }
                            // The video tracks from all four queries are merged, and distinctBy
                            // keeps only the first item for each media id.
                            CatalogProjection.tracks(artists, albums).filter { CatalogProjection.isVideo(it) }.map { SharedMediaItems.track(it) }
                        }.distinctBy { it.mediaId }
                    }
                    else -> throw IllegalStateException("Unknown probe group")
                }
            }
            lateinit var future: ListenableFuture<MediaBrowser>
            // The browser is built on the main thread, and the future is awaited here for up to 30
            // seconds. A timeout or connection failure reaches the outer catch and finishes with
            // status 1.
            runOnMainSync { future = MediaBrowser.Builder(targetContext, SessionToken(targetContext, ComponentName(targetContext, MfahPlaybackService::class.java))).buildAsync() }
            val client = future.get(30, TimeUnit.SECONDS)
            browser = client
            runOnMainSync { targetContext.startActivity(Intent(targetContext, CatalogPlaybackActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            for (item in items) {
                val source = item.localConfiguration?.uri
                val entry = JSONObject().put("id", item.mediaId).put("title", item.mediaMetadata.title).put("source", source)
                try {
                    if ("$source".isBlank()) throw IllegalArgumentException("SOURCE_UNAVAILABLE: original episode has no video URL")
                    runOnMainSync { client.setMediaItem(item); client.prepare(); client.play() }
                    // Polls every 250 ms for up to 45 seconds. The loop ends early once the player
                    // is playing and ready, or as soon as a player error appears.
                    val deadline = System.currentTimeMillis() + 45_000
                    var ready = false; var failure: String? = null
                    while (!ready && failure == null && System.currentTimeMillis() < deadline) {
                        // Both flags are written inside the main-thread block and read by the loop
                        // condition after runOnMainSync returns.
                        runOnMainSync { ready = client.isPlaying && client.playbackState == Player.STATE_READY; failure = client.playerError?.let { "${it.errorCodeName}: ${it.cause?.message}" } }
                        if (!ready && failure == null) Thread.sleep(250)
                    }
                    if (!ready) throw IllegalStateException(failure ?: "READY timeout")
                    var first = 0L; var second = 0L
                    runOnMainSync { first = client.currentPosition }
                    // Eleven seconds of wall time leaves one second of slack for the 10_000 ms
                    // check. For example, 1_200 then 11_900 gives 10_700, which passes.
                    Thread.sleep(11_000)
                    runOnMainSync { second = client.currentPosition; client.pause() }
                    entry.put("startMs", first).put("afterMs", second)
                    if (second - first < 10_000) throw IllegalStateException("Position failed to advance ten seconds")
                    var seekable = false
                    // The probe seeks to 30_000 only when the item is seekable, but it calls play
                    // either way, so the resume check covers non-seekable items too.
                    runOnMainSync { seekable = client.isCurrentMediaItemSeekable; if (seekable) client.seekTo(30_000); client.play() }
                    Thread.sleep(2_500)
                    var afterSeek = 0L; var resumed = false
                    runOnMainSync { resumed = client.isPlaying; afterSeek = client.currentPosition; client.pause() }
                    entry.put("seekable", seekable).put("afterSeekMs", afterSeek).put("resumed", resumed)
                    // For a seekable item, the position 2.5 s after the seek must be at least
                    // 30_000, so a seek that was ignored or landed short fails.
                    if (!resumed || (seekable && afterSeek < 30_000)) throw IllegalStateException("Seek/resume failed")
                    entry.put("result", "PASS_PLAYBACK_10_SECONDS")
                } catch (error: Exception) { entry.put("result", "FAIL").put("error", error.message); Log.e("MFAH_STABILITY", "Playback ${item.mediaId}", error) }
                report.put(entry)
                // The whole report is rewritten after each item, so the file holds every result
                // tested so far if the run stops partway.
                File(targetContext.filesDir, "build46-playback-$group.json").writeText(report.toString(2))
                Log.i("MFAH_STABILITY", entry.toString())
            }
            // Status 0 is returned even when some items failed, since those failures appear only
            // as FAIL entries in the report.
            finish(0, Bundle().apply { putString("group", group); putInt("tested", report.length()); putString("report", "files/build46-playback-$group.json") })
        } catch (error: Exception) {
            Log.e("MFAH_STABILITY", "Probe failed", error)
            finish(1, Bundle().apply { putString("error", error.message) })
        } finally { runOnMainSync { browser?.release() } }
    }

    /**
     * A blank source becomes an empty URI, which onStart later rejects as SOURCE_UNAVAILABLE; any
     * other source goes through MFAHVideoSourceResolver.requireDirectSource.
     */
    private fun video(id: String, title: String, source: String) = MediaItem.Builder()
        .setMediaId(id)
        .setUri(if (source.isBlank()) "" else MFAHVideoSourceResolver.requireDirectSource(source))
        .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setMediaType(MediaMetadata.MEDIA_TYPE_VIDEO).build()).build()
}
