// Stand-in for the MFAH AI chat backend (backend.sample-service.example): answers a signed-in member's question (Firebase ID token) by searching its help topics for the one whose keywords best match the question's words; 401 without a valid token, 400 for a blank or over-long question, 429 past ten questions a minute per member.
package standin

import org.json.JSONObject
import java.util.Base64

object AiChatApi : Host("backend.sample-service.example") {
    /** Help topics: keywords, then the answer. */
    val topics = mutableListOf(
        setOf("radio", "station", "stations", "genre", "genres", "live") to
            "Radio: open the radio card on Home to play or pause a station. The genre chips in Library open the stations of that genre.",
        setOf("catalog", "catalogue", "music", "song", "songs", "album", "albums", "artist", "video", "videos") to
            "Catalogue: the Media tab opens the music and video catalogue; search it, open albums and artists, and play tracks.",
        setOf("podcast", "podcasts", "episode", "episodes") to
            "Podcasts: open Podcasts on Home to follow shows and play episodes.",
        setOf("playlist", "playlists") to
            "Playlists: Library lists your playlists; + CREATE NEW PLAYLIST adds one, and a playlist's page adds songs, movies or episodes.",
        setOf("room", "rooms", "listen", "listening", "message", "messages", "friend", "friends", "community") to
            "Community: the Community tab opens listening rooms, messages, friends and the group hub.",
        setOf("ticket", "tickets", "event", "events", "receipt", "receipts", "box", "office", "concert") to
            "Box Office: open Box Office on Home for events and promotions; My Tickets and Receipts show your purchases once you are signed in.",
        setOf("notification", "notifications", "bell", "alert", "alerts", "sound") to
            "Notifications: the bell on Home opens your notifications; choose a bell style and sound there.",
        setOf("search", "find") to
            "Search: the Search tab looks through the catalogue, playlists, members and rooms.",
    )
    private val asked = mutableMapOf<String, MutableList<Long>>()

    override fun handle(call: Call) {
        if (call.method != "POST" || call.path != "/api/user/v2/ai/firebase/chat") return call.reply(404, JSONObject().put("error", "not found"))
        val uid = memberUid(call.bearer) ?: return call.reply(401, JSONObject().put("error", "sign in required"))
        val message = call.json.optString("message").trim()
        if (message.isEmpty() || message.length > 800) return call.reply(400, JSONObject().put("error", "message must be 1 to 800 characters"))
        val now = System.currentTimeMillis()
        val recent = synchronized(asked) { asked.getOrPut(uid) { mutableListOf() }.apply { removeAll { now - it > 60_000 }; add(now) }.size }
        if (recent > 10) return call.reply(429, JSONObject().put("error", "too many questions"))
        val words = message.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).toSet()
        val best = topics.map { (keys, answer) -> keys.count { it in words } to answer }.filter { it.first > 0 }.maxByOrNull { it.first }
        val reply = best?.second ?: "I could not match your question to an MFAH topic. I can help with: " +
            topics.joinToString(", ") { it.first.first() } + "."
        call.reply(200, JSONObject().put("reply", reply))
    }

    /** The uid in an unexpired Firebase ID token (the payload is the token's middle part), or null. */
    private fun memberUid(token: String?): String? {
        val payload = token?.split('.')?.getOrNull(1) ?: return null
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(payload))) }.getOrNull() ?: return null
        if (claims.optLong("exp") <= System.currentTimeMillis() / 1000) return null
        return claims.optString("user_id").ifBlank { claims.optString("sub") }.ifBlank { null }
    }
}
