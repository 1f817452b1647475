// Stand-in for itunes.apple.com's search API, used for song artwork: GET /search?term=&media=music&limit= searches a small
// shipped song list (every word of the term must occur in the artist, song or album name) and answers iTunes-style results.
package standin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers GET /search from a fixed song list, keeping songs where every term word occurs in the
 * combined artist, title and album text.
 */
object ItunesApi : Host("itunes.apple.com") {
    private class Song(val id: Long, val artist: String, val title: String, val album: String)

    private val songs = listOf(
        Song(1001, "Nova Reyes", "Midnight Signal", "Open Frequencies"),
        Song(1002, "Nova Reyes", "Static Hearts", "Open Frequencies"),
        Song(1003, "The Lantern Crew", "Harbor Lights", "Harbor Lights"),
        Song(1004, "Kofi Mensah", "Lagos Sunrise", "West Coast Stories"),
        Song(1005, "Amara Blue", "Slow Burn", "Velvet Hours"),
        Song(1006, "Amara Blue", "Home Again", "Velvet Hours"),
    )

    override fun handle(call: Call) {
        if (call.method != "GET" || call.path != "/search") return call.reply(404, JSONObject().put("error", "not found"))
        val words = call.query["term"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val media = call.query["media"] ?: "all"
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        /**
         * Media values other than all or music give no results here, whereas the iTunes API
         * returns items of that media type.
         */
        val found = if (words.isEmpty() || media !in setOf("all", "music")) emptyList() else songs.filter { song ->
            val text = "${song.artist} ${song.title} ${song.album}".lowercase()
            words.all { it in text }
        }.take(limit)
        val base = System.getProperty(name)
        val results = JSONArray()
        found.forEach { song ->
            results.put(JSONObject().put("wrapperType", "track").put("kind", "song").put("trackId", song.id)
                .put("artistName", song.artist).put("trackName", song.title).put("collectionName", song.album)
                .put("artworkUrl100", "$base/artwork/${song.id}/100x100bb.png"))
        }
        call.reply(200, JSONObject().put("resultCount", results.length()).put("results", results))
    }
}
