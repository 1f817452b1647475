/*
 * Turns a raw stream title into an artist and a title, finds cover art for the track, and adds one
 * play record to the "radio_play_history" Firestore collection. saveSongPlayed parses the title
 * and drops blank titles and immediate repeats. It then hands off to findArtwork, which queries
 * the iTunes search API on a new thread. The callback picks the artwork and calls saveData, so the
 * Firestore write happens on that background thread. The repeat check lives in this object's
 * single in-memory key and resets when the process restarts.
 */
package com.raltefen

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

object RadioMetadataManager {

    /**
     * Holds the last accepted "station|artist|title" key. It is set before the artwork lookup
     * finishes, so the record counts as saved even while its write is still pending.
     */
    private var lastSavedKey = ""

    private const val DEFAULT_ARTWORK =
        "https://media.example/app_assets/logo_gold.png"

    fun saveSongPlayed(
        stationId: String,
        stationName: String,
        streamUrl: String,
        rawTitle: String,
        stationImageUrl: String? = null,
        providedArtworkUrl: String? = null
    ) {
        val parsed = parseSong(rawTitle)

        // A title without an artist part gets the artist "MFAH Radio".
        val artist = parsed.first.ifBlank { "MFAH Radio" }
        val title = parsed.second

        // A raw title that is only the station branding cleans down to an empty title and is never
        // stored.
        if (title.isBlank()) return

        // Skip saving the same track on the same station twice in a row
        val key = "$stationId|$artist|$title"

        // Only consecutive repeats are dropped: A, B, A writes three records, while A, A writes
        // one.
        if (key == lastSavedKey) return

        lastSavedKey = key

        val finalStationImage = stationImageUrl ?: ""

        findArtwork(artist, title) { artworkUrl ->
            val bestArtwork = when {
                artworkUrl.isNotBlank() -> artworkUrl
                !providedArtworkUrl.isNullOrBlank() -> providedArtworkUrl
                else -> DEFAULT_ARTWORK
            }

            saveData(
                stationId = stationId,
                stationName = stationName,
                streamUrl = streamUrl,
                title = title,
                artist = artist,
                stationImageUrl = finalStationImage,
                artworkUrl = bestArtwork,
                rawTitle = rawTitle
            )
        }
    }

    private fun saveData(
        stationId: String,
        stationName: String,
        streamUrl: String,
        title: String,
        artist: String,
        stationImageUrl: String,
        artworkUrl: String,
        rawTitle: String
    ) {
        val db = FirebaseFirestore.getInstance()

        // The same title, artist and station name are written under several field names each.
        val data = hashMapOf(
            "title" to title,
            "songTitle" to title,
            "trackTitle" to title,
            "rawTitle" to rawTitle,
            "artist" to artist,
            "artistName" to artist,
            "stationId" to stationId,
            "stationName" to stationName,
            "station" to stationName,
            "streamUrl" to streamUrl,
            "imageUrl" to stationImageUrl,
            "artworkUrl" to artworkUrl,
            "playedAt" to FieldValue.serverTimestamp()
        )

        // add() creates a document with a generated id, so every accepted play becomes a new
        // record rather than overwriting one.
        db.collection("radio_play_history")
            .add(data)
    }

    private fun parseSong(raw: String): Pair<String, String> {
        // The " - MFAH Radio" suffix is removed before the bare name. "Artist - Song - MFAH Radio"
        // becomes "Artist - Song", which then splits into ("Artist", "Song").
        val clean = raw
            .replace(" - MFAH Radio", "", ignoreCase = true)
            .replace("MFAH Radio", "", ignoreCase = true)
            .trim()

        // "Artist - Title" splits into artist and title; anything else is treated as a bare title
        return when {
            clean.contains(" - ") -> {
                // The limit of 2 splits only at the first separator, so "A - B - C" gives artist
                // "A" and title "B - C".
                val part = clean.split(" - ", limit = 2)
                part[0].trim() to part[1].trim()
            }

            else -> {
                "" to clean
            }
        }
    }

    /**
     * Runs the search on a new thread and always calls back exactly once on that thread: with the
     * art URL, or with an empty string when there is no result, no artwork field, or any network
     * or JSON error.
     */
    private fun findArtwork(
        artist: String,
        title: String,
        callback: (String) -> Unit
    ) {
        thread {
            var connection: HttpURLConnection? = null
            try {
                // Artist and title go into one free-text term, so a missing artist still searches
                // by title alone.
                val query = URLEncoder.encode(
                    "$artist $title",
                    "UTF-8"
                )

                val url = URL(
                    System.getProperty("itunes.apple.com", "https://itunes.apple.com") + "/search?term=$query&media=music&limit=1"
                )

                connection = url.openConnection() as HttpURLConnection

                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                }

                val response = connection.inputStream
                    .bufferedReader()
                    .use { it.readText() }

                val json = JSONObject(response)

                val results = json.getJSONArray("results")

                if (results.length() > 0) {
                    val first = results.getJSONObject(0)

                    val smallArt = first.optString(
                        "artworkUrl100",
                        ""
                    )

                    // Request the larger artwork variant
                    val bigArt = smallArt.replace(
                        "100x100bb",
                        "600x600bb"
                    )

                    callback(bigArt)
                } else {
                    callback("")
                }

            } catch (_: Exception) {
                callback("")
            } finally {
                connection?.disconnect()
            }
        }
    }
}
