// Stands in for the music catalogue server admin.catalog.example (/api/user/v2/...): serves the artists, albums, tracks and station playlists of catalog.json beside it — dashboard, paged catalogue, word search, category lists, album details, discovery, genre/mood lists and playlist songs — and short silent audio under /media/.
package standin

import org.json.JSONArray
import org.json.JSONObject

object CatalogApi : Host("admin.catalog.example") {
    private val data: JSONObject by lazy {
        JSONObject(StandInServer.file("catalog.json").readText())
    }
    private fun list(key: String) = data.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val base get() = System.getProperty(name, "https://$name")
    private fun artist(id: Int) = list("artists").first { it.getInt("id") == id }
    private fun album(id: Int) = list("albums").firstOrNull { it.getInt("id") == id }

    private fun trackJson(t: JSONObject): JSONObject {
        val a = album(t.getInt("album"))!!
        val who = artist(a.getInt("artist"))
        val video = t.getString("type") == "video"
        return JSONObject().put("id", t.getInt("id")).put("title", t.getString("title")).put("type", t.getString("type"))
            .put("time", t.optString("time")).put("url", "$base/media/${t.getInt("id")}.${if (video) "mp4" else "wav"}")
            .put("is_paid", a.getInt("isPaid")).put("is_purchased", a.getInt("purchased")).put("amount", a.optString("amount", "0"))
            .put("album_id", a.getInt("id")).put("album_name", a.getString("title"))
            .put("artist", JSONArray().put(JSONObject().put("id", who.getInt("id")).put("name", who.getString("name"))))
    }

    private fun albumJson(a: JSONObject, full: Boolean): JSONObject {
        val o = JSONObject().put("id", a.getInt("id")).put("title", a.getString("title")).put("isPaid", a.getInt("isPaid"))
            .put("album_is_purchased", a.getInt("purchased")).put("amount", a.optString("amount", "0"))
        if (!full) return o
        a.optString("video").takeIf { it.isNotEmpty() }?.let { o.put("album_video_url", it.replace("https://$name", base)) }
        return o.put("bio", a.optString("bio")).put("content", "By ${artist(a.getInt("artist")).getString("name")}")
            .put("tracks", JSONArray(list("tracks").filter { it.getInt("album") == a.getInt("id") }.map(::trackJson)))
    }

    private fun artistJson(p: JSONObject) = JSONObject().put("id", p.getInt("id")).put("name", p.getString("name"))
        .put("designation", p.getString("designation")).put("bio", p.getString("bio"))

    private fun section(title: String, albums: List<JSONObject>) =
        JSONObject().put("title", title).put("albums", JSONArray(albums.map { albumJson(it, false) }))

    private fun ok(data: Any) = JSONObject().put("status", "1").put("data", data)

    /** Every word of the query must occur in the item's text (title, artist, designation, genre). */
    private fun matches(query: String, vararg text: String): Boolean {
        val hay = text.joinToString(" ").lowercase()
        return query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.let { words -> words.isNotEmpty() && words.all { it in hay } }
    }

    private fun form(call: Call): Map<String, String> = call.text.split('&').filter { '=' in it }
        .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    override fun handle(call: Call) {
        if (call.path.startsWith("/media/")) return call.reply(200, silence())
        val route = call.path.removePrefix("/api/user/v2/")
        val p = form(call)
        val albums = list("albums")
        when (route) {
            "app_dashboard" -> call.reply(200, ok(JSONArray(albums.map { it.getString("category") }.distinct().map { c -> section(c, albums.filter { it.getString("category") == c }) }
                + JSONObject().put("title", "Latest tracks").put("tracks", JSONArray(list("tracks").take(4).map(::trackJson))))))
            "catalog" -> {
                val after = call.query["after"]?.toIntOrNull() ?: 0
                val limit = (call.query["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
                val page = albums.drop(after).take(limit)
                val next = if (after + page.size < albums.size) after + page.size else null
                call.reply(200, ok(JSONArray().put(section("Catalog", page))).put("pagination", JSONObject().put("total", albums.size).put("next_after", next ?: JSONObject.NULL)))
            }
            "searchitem" -> {
                val q = p["filter"].orEmpty()
                val found = JSONObject()
                    .put("album", JSONArray(albums.filter { matches(q, it.getString("title"), artist(it.getInt("artist")).getString("name")) }.map { albumJson(it, false) }))
                    .put("track", JSONArray(list("tracks").filter { t -> matches(q, t.getString("title"), t.getString("genre"), artist(album(t.getInt("album"))!!.getInt("artist")).getString("name")) }.map(::trackJson)))
                    .put("artist", JSONArray(list("artists").filter { matches(q, it.getString("name"), it.getString("designation")) }.map(::artistJson)))
                call.reply(200, ok(found))
            }
            "showmore" -> {
                val c = p["category_id"].orEmpty()
                val rows = if (c.equals("New releases", true)) albums.filter { it.getBoolean("new") } else albums.filter { it.getString("category").equals(c, true) }
                if (rows.isEmpty()) call.reply(200, JSONObject().put("status", "0").put("message", "Unknown category $c"))
                else call.reply(200, ok(JSONArray().put(section(c, rows))))
            }
            "getalbum" -> {
                val a = album(p["album_id"]?.toIntOrNull() ?: 0)
                if (a == null) call.reply(200, JSONObject().put("status", "0").put("message", "Album not found"))
                else call.reply(200, ok(JSONArray().put(JSONObject().put("title", a.getString("title")).put("albums", JSONArray().put(albumJson(a, true))))))
            }
            "discovery" -> call.reply(200, ok(JSONArray().put(JSONObject().put("title", "Discover artists").put("artists", JSONArray(list("artists").map(::artistJson))))))
            "getstations" -> call.reply(200, ok(JSONArray().put(JSONObject().put("title", "Stations").put("playlists",
                JSONArray(list("stations").map { JSONObject().put("id", it.getInt("id").toString()).put("title", it.getString("title")).put("content", it.getString("content")) })))))
            "getlatestgenre", "getlatestmood" -> {
                val key = if (route == "getlatestgenre") "genre" else "mood"
                call.reply(200, JSONObject().put("items", JSONArray(list("tracks").map { it.getString(key) }.distinct().sorted().map { JSONObject().put("name", it).put("value", it.lowercase()) })))
            }
            "getplaylistsongs" -> {
                val station = list("stations").firstOrNull { it.getInt("id").toString() == p["playlist_id"] }
                val tracks = when {
                    station != null -> station.getJSONArray("tracks").let { ids -> (0 until ids.length()).map { i -> list("tracks").first { it.getInt("id") == ids.getInt(i) } } }
                    p["Songs by Genre"] != null -> list("tracks").filter { it.getString("genre").equals(p["Songs by Genre"], true) }
                    p["Songs by Mood"] != null -> list("tracks").filter { it.getString("mood").equals(p["Songs by Mood"], true) }
                    else -> return call.reply(200, JSONObject().put("status", "0").put("message", "Unknown playlist"))
                }
                call.reply(200, ok(JSONObject().put("tracks", JSONArray(tracks.map(::trackJson)))
                    .put("albums", JSONArray(tracks.map { it.getInt("album") }.distinct().mapNotNull(::album).map { albumJson(it, false) }))))
            }
            else -> call.reply(404, JSONObject().put("status", "0").put("message", "No route $route"))
        }
    }

    /** One second of 16-bit mono silence at 8192 Hz as a WAV file (every byte below 0x80, so it survives the text reply). */
    private fun silence(): String {
        fun le(v: Int, n: Int) = (0 until n).map { ((v shr (8 * it)) and 0xFF).toChar() }.joinToString("")
        val dataLen = 0x4000
        return "RIFF" + le(36 + dataLen, 4) + "WAVEfmt " + le(16, 4) + le(1, 2) + le(1, 2) + le(8192, 4) + le(16384, 4) + le(2, 2) + le(16, 2) +
            "data" + le(dataLen, 4) + "\u0000".repeat(dataLen)
    }
}
