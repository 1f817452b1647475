// Stand-in for admin.tvguide-backend.example, the network TV schedule backend: keeps a channel list and each channel's
// daily line-up and serves GET /api/user/v2/tv/network-guide, laying the line-ups out as published programmes on real
// UTC times from the start of today for seven days.
package standin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each GET rebuilds the guide: today is now floored to whole UTC days, and each line-up's slots
 * repeat for days 0 to 6, so an hour-18 slot on day 1 starts 42 hours after today's midnight.
 */
object TvGuideApi : Host("admin.tvguide-backend.example") {
    private class Slot(val hour: Int, val hours: Int, val title: String, val description: String, val rating: String)

    private val channels = linkedMapOf(
        "mfah-tv-live" to ("MFAH TV Live" to "7.1"),
        "mfah-tv-classics" to ("MFAH TV Classics" to "7.2"),
    )
    private val lineups = mapOf(
        "mfah-tv-live" to listOf(
            Slot(0, 6, "Overnight Music Videos", "Music videos through the night.", "TV-PG"),
            Slot(6, 3, "Morning Live", "News, weather and guests.", "TV-G"),
            Slot(9, 9, "Studio Sessions", "Live performances from the MFAH studio.", "TV-PG"),
            Slot(18, 6, "Prime Time Countdown", "The week's most played videos.", "TV-PG"),
        ),
        "mfah-tv-classics" to listOf(
            Slot(0, 12, "Classic Sitcom Marathon", "Back-to-back classic sitcom episodes.", "TV-PG"),
            Slot(12, 12, "Afternoon Cartoons", "Classic animation all afternoon.", "TV-G"),
        ),
    )

    override fun handle(call: Call) {
        if (call.method != "GET" || call.path != "/api/user/v2/tv/network-guide") return call.reply(404, JSONObject().put("error", "not found"))
        val day = 24 * 3_600_000L
        val today = System.currentTimeMillis() / day * day
        val programs = JSONArray()
        for (d in 0 until 7) for ((channelId, slots) in lineups) for (slot in slots) {
            val start = today + d * day + slot.hour * 3_600_000L
            programs.put(JSONObject().put("channelId", channelId).put("title", slot.title).put("description", slot.description)
                .put("rating", slot.rating).put("captions", true).put("published", true)
                .put("startsAtUtcMillis", start).put("endsAtUtcMillis", start + slot.hours * 3_600_000L))
        }
        val list = JSONArray()
        channels.forEach { (id, value) -> list.put(JSONObject().put("id", id).put("name", value.first).put("number", value.second)) }
        call.reply(200, JSONObject().put("schemaVersion", 1).put("channels", list).put("programs", programs))
    }
}
