/*
 * Runs an end-to-end device check of a saved playlist against live Firestore and the app's Media3
 * playback service, where any failed step ends the run. onCreate calls start(), which runs onStart
 * on a separate instrumentation thread. That thread creates a playlist owned by the signed-in
 * user, edits it, and adds one track and one film. It then checks the library tree, plays through
 * a MediaBrowser, seeks, removes the track and deletes the playlist. Each passing step appends to
 * a shared JSONArray and rewrites the proof file, and the finally block deletes any leftover
 * playlist, releases the browser and writes the final proof before finish reports the result.
 */
package com.raltefen

import android.app.Instrumentation
import android.content.ComponentName
import android.os.Bundle
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.fixtures.FilmFixtures
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

class PlaylistDeviceProbe : Instrumentation() {
    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        start()
    }

    override fun onStart() {
        val proof = JSONArray()
        val firestore = FirebaseFirestore.getInstance()
        val repo = SavedPlaylistRepository()
        // Stays non-null from playlist creation until deletion is confirmed, and the finally block
        // uses it to decide whether cleanup is still needed.
        var playlistId: String? = null
        // Declared outside runBlocking so the finally block can release the browser even when a
        // later check throws.
        var controller: MediaBrowser? = null
        var finishCode = 0
        var finishResults = Bundle()
        try {
            runBlocking {
                val user = FirebaseAuth.getInstance().currentUser?.uid ?: error("Authenticated account missing")
                val album = CatalogRepository().getAlbum(928)
                // first throws NoSuchElementException when album 928 has no track 14828, and the
                // outer catch reports that as a failure.
                val track = CatalogProjection.albumTracks(album).first { it.id == 14828 }
                // document() with no path generates a new document id on the client before
                // anything is written.
                val ref = firestore.collection("playlists").document()
                // Set before the write, so even a failed set leads to a cleanup attempt in the
                // finally block.
                playlistId = ref.id
                ref.set(Playlist(playlistId = ref.id, ownerUid = user, title = "Build 46 temporary QA playlist")).await()
                val created = ref.get().await()
                check(created.getString("ownerUid") == user)
                proof.record("create", "Temporary playlist ${ref.id}; authenticated owner verified")

                ref.update("title", "Build 46 edited QA playlist").await()
                val edited = ref.get().await()
                check(edited.getString("title") == "Build 46 edited QA playlist")
                proof.record("edit", "Updated title read back from Firestore")

                repo.add(
                    ref.id,
                    PlaylistItem(
                        albumId = track.albumId,
                        contentId = track.id.toString(),
                        contentType = "track",
                        title = track.title ?: "",
                        mediaUrl = track.url ?: "",
                    ),
                )
                // Unlike the track item, the film item is built without an albumId.
                val movie = FilmFixtures.filmFixtures.first()
                repo.add(
                    ref.id,
                    PlaylistItem(
                        contentId = movie.id.toString(),
                        contentType = "film",
                        title = movie.title,
                        mediaUrl = movie.videoUrl,
                    ),
                )
                val items = repo.items(ref.id)
                // Requires exactly two items, so a duplicate or leftover item also fails the
                // check.
                check(items.size == 2 && items.any { it.contentId == track.id.toString() } && items.any { it.contentId == movie.id.toString() })
                proof.record(
                    "add and persistence",
                    "Original music ${track.id} and movie ${movie.id} retained; movie playback is not asserted",
                )

                val library = MFAHMediaLibrary(targetContext)
                val libraryPlaylists = library.children("mfah:playlists")
                check(libraryPlaylists.any { it.mediaId == "playlist:${ref.id}" })
                val driverChildren = library.children("playlist:${ref.id}")
                // The driver tree for the playlist must hold only the track, so the film has to be
                // filtered out of it.
                check(driverChildren.size == 1 && driverChildren.single().mediaId == "track:928:14828")
                proof.record("automotive shared playlist", "Same saved playlist; audio retained and movie excluded from driver tree")

                lateinit var future: ListenableFuture<MediaBrowser>
                // The browser is built on the main thread, and runOnMainSync blocks this thread
                // until the build call returns.
                runOnMainSync {
                    future = MediaBrowser.Builder(
                        targetContext,
                        SessionToken(targetContext, ComponentName(targetContext, MfahPlaybackService::class.java)),
                    ).buildAsync()
                }
                // Wait off the main thread so the session connection can complete.
                val browser = try {
                    // The blocking get runs on the instrumentation thread, waiting at most 30
                    // seconds for the session to connect.
                    future.get(30, TimeUnit.SECONDS)
                } catch (error: Exception) {
                    // Releases the pending connection before rethrowing, because controller is
                    // still null and the finally block would not release it.
                    runOnMainSync { MediaController.releaseFuture(future) }
                    throw error
                }
                controller = browser
                runOnMainSync {
                    browser.setMediaItems(driverChildren)
                    browser.prepare()
                    browser.play()
                }
                val deadline = System.currentTimeMillis() + 60_000
                var ready = false
                // Polls the player on the main thread every 300 ms for up to 60 seconds until it
                // is both READY and playing.
                while (!ready && System.currentTimeMillis() < deadline) {
                    runOnMainSync { ready = browser.playbackState == Player.STATE_READY && browser.isPlaying }
                    if (!ready) Thread.sleep(300)
                }
                check(ready) { "Playlist did not reach READY" }
                var firstPosition = 0L
                var laterPosition = 0L
                runOnMainSync { firstPosition = browser.currentPosition }
                // Sleeping 11 s against the 10 000 ms threshold leaves about one second of slack
                // for playback to advance.
                Thread.sleep(11_000)
                runOnMainSync {
                    laterPosition = browser.currentPosition
                    browser.pause()
                }
                check(laterPosition - firstPosition >= 10_000)
                proof.record("playlist playback", "Media3 READY; position $firstPosition -> $laterPosition")

                runOnMainSync {
                    // After seeking to 30 000 ms and playing for 2.5 s, the player must still be
                    // playing at or past 30 000 ms.
                    browser.seekTo(30_000)
                    browser.play()
                }
                Thread.sleep(2_500)
                var resumedPosition = 0L
                var resumedAndPlaying = false
                runOnMainSync {
                    resumedAndPlaying = browser.isPlaying
                    resumedPosition = browser.currentPosition
                    browser.pause()
                }
                check(resumedAndPlaying && resumedPosition >= 30_000)
                proof.record("seek pause resume", "Resumed at $resumedPosition ms")

                // Takes the track from the earlier items snapshot and deletes its document
                // directly in Firestore, bypassing the repository.
                val removed = items.first { it.contentType == "track" }
                firestore.collection("playlist_items").document(removed.itemId).delete().await()
                val remainingTrack = repo.items(ref.id)
                check(remainingTrack.none { it.itemId == removed.itemId })
                val refreshed = library.children("playlist:${ref.id}")
                // With the track removed and the film excluded from the driver tree, the playlist
                // node must now have no children.
                check(refreshed.isEmpty())
                proof.record(
                    "remove and automotive refresh",
                    "Removed original track is absent on phone repository and automotive tree",
                )

                repo.delete(ref.id)
                val deleted = ref.get().await()
                check(!deleted.exists())
                // Cleared after deletion is confirmed, so the finally block does not delete the
                // playlist a second time.
                playlistId = null
                proof.record("delete", "Temporary playlist and its remaining movie item removed")
            }
            // The passed count equals the number of proof entries, which is 8 when every step
            // succeeds.
            val result = Bundle().apply { putInt("passed", proof.length()) }
            finishResults = result
        } catch (error: Exception) {
            Log.e("MFAH_STABILITY", "Playlist QA failed", error)
            // Appended after any PASS entries, so the proof shows how far the run got before it
            // failed.
            proof.put(JSONObject().put("result", "FAIL").put("error", error.toString()))
            finishCode = 1
            finishResults = Bundle().apply { putString("error", error.toString()) }
        } finally {
            // Cleanup errors are added to the proof instead of being thrown, so the remaining
            // finally steps still run.
            playlistId?.let {
                runBlocking {
                    try {
                        repo.delete(it)
                    } catch (error: Exception) {
                        proof.put(JSONObject().put("cleanup", "FAIL").put("playlistId", it).put("error", error.toString()))
                    }
                }
            }
            // controller is null if the browser never connected, and in that case release is
            // skipped.
            runOnMainSync { controller?.release() }
            // Overwrites the file last written by record, adding any FAIL and cleanup entries.
            File(targetContext.filesDir, "build46-playlist-proof.json").writeText(proof.toString(2))
        }
        finish(finishCode, finishResults)
    }

    /**
     * Rewrites the whole proof file after each PASS entry, so a crash part-way through still
     * leaves the completed steps on disk.
     */
    private fun JSONArray.record(check: String, details: String) {
        put(JSONObject().put("check", check).put("result", "PASS").put("details", details))
        File(targetContext.filesDir, "build46-playlist-proof.json").writeText(toString(2))
    }
}
