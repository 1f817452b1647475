// Stand-in for the MFAH member directory (admin.members-api.example): GET /api/user/v2/members/search?q= with a Firebase ID token as Bearer searches the members (users documents of the Firestore stand-in) whose display name or MFAH id holds the query, at most 25.
package standin

import com.google.firebase.firestore.Store
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

object MembersApi : Host("admin.members-api.example") {
    override fun handle(call: Call) {
        val signedIn = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(call.bearer!!.split('.')[1]))).let { it.optString("user_id").ifBlank { it.optString("sub") }.isNotBlank() } }.getOrDefault(false)
        if (!signedIn) return call.reply(401, JSONObject().put("error", "Sign in first."))
        if (call.method != "GET" || call.path != "/api/user/v2/members/search") return call.reply(404, JSONObject().put("error", "Not found."))
        val q = call.query["q"].orEmpty().trim().lowercase()
        if (q.length !in 2..80) return call.reply(400, JSONObject().put("error", "Search must contain 2 to 80 characters"))
        val users = synchronized(Store) { Store.docs.subMap("users/", "users/\uffff").filterKeys { it.count { c -> c == '/' } == 1 } }
        val members = JSONArray()
        users.filter { (_, u) -> listOf("displayName", "mfahUserId").any { (u[it] as? String).orEmpty().lowercase().contains(q) } }
            .entries.take(25).forEach { (path, u) ->
                members.put(JSONObject().put("firebaseUid", path.removePrefix("users/")).put("displayName", u["displayName"] as? String ?: "")
                    .put("profileImage", u["photoUrl"] as? String ?: ""))
            }
        call.reply(200, JSONObject().put("members", members))
    }
}
