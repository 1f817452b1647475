// Stand-in for the box office backend (admin.boxoffice.example): keeps events, promotions and members' tickets and receipts in memory; lists the published events by start time and the active promotions with the default media, and gives a member signed in with a Firebase ID token only that member's own tickets and receipts (401 without a valid token).
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

object BoxOfficeApi : Host("admin.boxoffice.example") {
    /** Event records as the app reads them; `published: false` keeps one off the listing. */
    val events = mutableListOf<JSONObject>()
    /** Promotion records; `active: false` takes one out of rotation. */
    val promotions = mutableListOf<JSONObject>()
    /** Ticket and receipt records, each with the `uid` of the member who owns it. */
    val tickets = mutableListOf<JSONObject>()
    val receipts = mutableListOf<JSONObject>()

    override fun handle(call: Call) {
        if (call.method != "GET") return call.reply(405, JSONObject().put("error", "method not allowed"))
        when (call.path) {
            "/api/user/v2/entertainment/events" -> synchronized(this) {
                val listed = events.filter { it.optBoolean("published", true) }.sortedBy { it.optString("starts_at") }
                call.reply(200, JSONObject().put("data", JSONArray(listed)))
            }
            "/api/user/v2/entertainment/promotions" -> synchronized(this) {
                val active = promotions.filter { it.optBoolean("active", true) }
                val base = System.getProperty(name, "https://$name") + "/media/boxoffice"
                call.reply(200, JSONObject()
                    .put("mode", if (active.isEmpty()) "default" else "promotions")
                    .put("promotions", JSONArray(active))
                    .put("default_media", JSONObject()
                        .put("poster_url", "$base/boxoffice-default-poster.png")
                        .put("video_url", "$base/boxoffice-default-video.mp4")))
            }
            "/api/user/v2/entertainment/my-tickets", "/api/user/v2/entertainment/receipts" -> {
                val uid = memberUid(call.bearer) ?: return call.reply(401, JSONObject().put("error", "sign in required"))
                val records = if (call.path.endsWith("my-tickets")) tickets else receipts
                synchronized(this) { call.reply(200, JSONObject().put("data", JSONArray(records.filter { it.optString("uid") == uid }))) }
            }
            else -> call.reply(404, JSONObject().put("error", "not found"))
        }
    }

    /** The uid in an unexpired Firebase ID token (the payload is the token's middle part), or null. */
    private fun memberUid(token: String?): String? {
        val payload = token?.split('.')?.getOrNull(1) ?: return null
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(payload))) }.getOrNull() ?: return null
        if (claims.optLong("exp") <= System.currentTimeMillis() / 1000) return null
        return claims.optString("user_id").ifBlank { claims.optString("sub") }.ifBlank { null }
    }
}
