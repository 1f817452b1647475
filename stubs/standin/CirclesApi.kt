// Stand-in for the MFAH Navigator backend at api.circles-host.example: My Circles (circles, members, invitations, shared locations with expiry, safety check-ins) kept in memory, and it routes place/transit search and business advertising to NavigatorSearchApi and BusinessAdsApi.
package standin

import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CirclesApi : Host("api.circles-host.example", https = true) {
    private class Member(val uid: String, val email: String, val role: String) {
        val name = email.substringBefore('@')
        var sharing = false
        var expiresAt = 0L
        fun sharingNow(now: Long) = sharing && (expiresAt == 0L || expiresAt > now)
    }
    private class Fix(val lat: Double, val lng: Double, val accuracy: Double, val updatedAt: Long)
    private class Circle(val id: String, val name: String, val kind: String) {
        val members = LinkedHashMap<String, Member>()
        val invites = LinkedHashMap<String, String>() // e-mail -> inviter name
        val fixes = HashMap<String, Fix>()
        val checkins = ArrayList<JSONObject>()
    }
    private val circles = LinkedHashMap<String, Circle>()

    /** The signed-in member a request is made as: the ID token's payload (user_id, email, claims), or null. */
    fun member(call: Call): JSONObject? = call.bearer?.split('.')?.getOrNull(1)
        ?.let { runCatching { JSONObject(String(Base64.getUrlDecoder().decode(it))) }.getOrNull() }
        ?.takeIf { it.optString("user_id").isNotBlank() }

    override fun handle(call: Call) {
        val path = call.path.removePrefix("/api/user/v2/navigator")
        when {
            path == "/circles" && call.method == "POST" -> synchronized(this) { circles(call) }
            path.startsWith("/business-ads") -> BusinessAdsApi.handle(call, path.removePrefix("/business-ads"))
            call.method == "GET" -> NavigatorSearchApi.handle(call, path)
            else -> call.reply(404, JSONObject().put("error", "Not found"))
        }
    }

    private class Refused(val status: Int, message: String) : Exception(message)

    private fun circles(call: Call) {
        val me = member(call) ?: return call.reply(401, JSONObject().put("error", "UNAUTHENTICATED"))
        val uid = me.getString("user_id"); val email = me.optString("email").lowercase()
        val body = call.json
        val now = System.currentTimeMillis()
        fun circle(): Circle = circles[body.optString("circleId")] ?: throw Refused(404, "CIRCLE_UNAVAILABLE")
        fun mine(): Pair<Circle, Member> = circle().let { c -> c to (c.members[uid] ?: throw Refused(403, "NOT_A_MEMBER")) }
        try {
            val out = JSONObject()
            when (body.optString("action")) {
                "dashboard" -> {
                    out.put("invites", JSONArray(circles.values.filter { email in it.invites }.map {
                        JSONObject().put("circleId", it.id).put("name", it.name).put("inviterName", it.invites[email])
                    }))
                    out.put("groups", JSONArray(circles.values.filter { uid in it.members }.map {
                        JSONObject().put("id", it.id).put("name", it.name).put("kind", it.kind).put("sharingEnabled", it.members[uid]!!.sharingNow(now))
                    }))
                }
                "group" -> {
                    val (c, _) = mine()
                    out.put("name", c.name).put("kind", c.kind).put("members", JSONArray(c.members.values.map {
                        JSONObject().put("uid", it.uid).put("name", it.name).put("role", it.role)
                            .put("sharingEnabled", it.sharingNow(now)).put("sharingExpiresAt", if (it.sharingNow(now)) it.expiresAt else 0L)
                    }))
                }
                "locations" -> {
                    val (c, _) = mine()
                    // Only members sharing now, with a fix at most 120 s old.
                    out.put("locations", JSONArray(c.members.values.filter { it.sharingNow(now) }.mapNotNull { m ->
                        c.fixes[m.uid]?.takeIf { now - it.updatedAt <= 120_000 }?.let {
                            JSONObject().put("uid", m.uid).put("name", m.name).put("lat", it.lat).put("lng", it.lng)
                                .put("accuracy", it.accuracy).put("updatedAt", it.updatedAt)
                        }
                    }))
                }
                "checkins" -> {
                    val (c, _) = mine()
                    out.put("checkins", JSONArray(c.checkins.filter { now - it.getLong("createdAt") <= 86_400_000 }.reversed()))
                }
                "checkin" -> {
                    val (c, m) = mine()
                    val kind = body.optString("kind").takeIf { it == "safe" || it == "help" } ?: throw Refused(400, "INVALID_KIND")
                    c.checkins += JSONObject().put("name", m.name).put("kind", kind).put("createdAt", now)
                }
                "sharing" -> {
                    val (c, m) = mine()
                    if (body.optBoolean("enabled")) {
                        val minutes = body.optInt("minutes")
                        if (minutes !in 5..120) throw Refused(400, "INVALID_DURATION")
                        m.sharing = true; m.expiresAt = now + minutes * 60_000L
                    } else {
                        m.sharing = false; m.expiresAt = 0L; c.fixes.remove(uid)
                    }
                    out.put("sharingEnabled", m.sharing).put("sharingExpiresAt", m.expiresAt)
                }
                "publish" -> {
                    val (c, m) = mine()
                    if (!m.sharingNow(now)) throw Refused(409, "SHARING_OFF")
                    val lat = body.optDouble("lat"); val lng = body.optDouble("lng")
                    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) throw Refused(400, "INVALID_LOCATION")
                    c.fixes[uid] = Fix(lat, lng, body.optDouble("accuracy", 0.0), now)
                }
                "create" -> {
                    val name = body.optString("name").trim().take(60)
                    val kind = body.optString("kind")
                    if (name.isBlank()) throw Refused(400, "NAME_REQUIRED")
                    if (kind !in setOf("family", "friends", "custom")) throw Refused(400, "UNSUPPORTED_KIND")
                    val c = Circle(UUID.randomUUID().toString(), name, kind)
                    c.members[uid] = Member(uid, email, "owner")
                    circles[c.id] = c
                    out.put("id", c.id)
                }
                "invite" -> {
                    val (c, m) = mine()
                    val invitee = body.optString("email").trim().lowercase()
                    if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(invitee)) throw Refused(400, "INVALID_EMAIL")
                    if (c.members.values.any { it.email == invitee }) throw Refused(409, "ALREADY_A_MEMBER")
                    c.invites[invitee] = m.name
                }
                "respond" -> {
                    val c = circle()
                    c.invites.remove(email) ?: throw Refused(404, "NO_INVITATION")
                    if (body.optBoolean("accept")) c.members[uid] = Member(uid, email, "member")
                }
                "leave" -> {
                    val (c, m) = mine()
                    if (m.role == "owner") throw Refused(409, "OWNER_MUST_DELETE")
                    c.members.remove(uid); c.fixes.remove(uid)
                }
                "delete" -> {
                    val (c, m) = mine()
                    if (m.role != "owner") throw Refused(403, "NOT_OWNER")
                    circles.remove(c.id)
                }
                else -> throw Refused(400, "UNSUPPORTED_ACTION")
            }
            call.reply(200, out.put("ok", true))
        } catch (e: Refused) {
            call.reply(e.status, JSONObject().put("error", e.message))
        }
    }
}
