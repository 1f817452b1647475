// Stand-in for the MFAH calls service (admin.presence-service.example): for members of a call in the Firestore stand-in it names the caller's public photo and hands out the ICE servers (STUN only: no TURN relay runs here), and it opens PSTN bridge rooms, which ring no phone since no carrier is connected.
package standin

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction
import com.google.firebase.firestore.FieldValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

/**
 * Requests are answered one at a time, and only for a user id read from the second dot-separated
 * part of the bearer token (user_id, else sub). A POST to /pstn-bridge puts +1 before a ten-digit
 * number and + before one of 11 to 15 digits, writes a DIALING call document, and keeps the bridge
 * in memory. Every other path needs the user to be listed in the room's memberUids.
 */
object PresenceServiceApi : Host("admin.presence-service.example") {
    private val stun = listOf("stun:stun.l.google.com:19302", "stun:stun1.l.google.com:19302")
    private val bridges = mutableListOf<JSONObject>()

    private fun uid(bearer: String?): String? = runCatching {
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(bearer!!.split('.')[1])))
        payload.optString("user_id").ifBlank { payload.optString("sub") }.ifBlank { null }
    }.getOrNull()

    /** Reads documents as the server does: the Firestore stand-in runs a transaction's body at once. */
    private fun read(collection: String, id: String): Map<String, Any>? {
        var out: Map<String, Any>? = null
        val db = FirebaseFirestore.getInstance()
        db.runTransaction(Transaction.Function<Void?> { tx -> out = tx.get(db.collection(collection).document(id)).data; null })
        return out
    }

    @Synchronized
    override fun handle(call: Call) {
        val uid = uid(call.bearer) ?: return call.reply(401, JSONObject().put("error", "Sign in to use MFAH calls."))
        val path = call.path.removePrefix("/api/user/v2/mfah/calls")
        if (call.method == "POST" && path == "/pstn-bridge") {
            val digits = call.json.optString("number").filter { it.isDigit() }
            if (digits.length !in 10..15) return call.reply(400, JSONObject().put("error", "Enter a full phone number."))
            val e164 = "+" + (if (digits.length == 10) "1$digits" else digits)
            val ref = FirebaseFirestore.getInstance().collection("calls").document()
            val name = read("users", uid)?.get("displayName") as? String
            ref.set(mapOf(
                "callerId" to uid, "callerName" to name.orEmpty().ifBlank { "MFAH Member" }, "calleeId" to "pstn:$e164", "pstnNumber" to e164,
                "memberUids" to listOf(uid), "ringUids" to emptyList<String>(), "joinedUids" to listOf(uid), "status" to "DIALING",
                "isVideo" to false, "isGroup" to false, "title" to "", "createdAt" to FieldValue.serverTimestamp(),
            ))
            bridges += JSONObject().put("roomId", ref.id).put("uid", uid).put("number", e164).put("carrier", "none")
            return call.reply(200, JSONObject().put("roomId", ref.id).put("number", e164))
        }
        val roomId = path.removePrefix("/").substringBefore('/')
        val room = read("calls", roomId) ?: return call.reply(404, JSONObject().put("error", "No such call."))
        if (uid !in (room["memberUids"] as? List<*>).orEmpty()) return call.reply(403, JSONObject().put("error", "Not a member of this call."))
        when {
            call.method == "GET" && path == "/$roomId/ice-servers" ->
                call.reply(200, JSONObject().put("iceServers", JSONArray().put(JSONObject().put("urls", JSONArray(stun)))))
            call.method == "GET" && path == "/$roomId/participants/photo" -> {
                val caller = room["callerId"] as? String ?: return call.reply(404, JSONObject().put("error", "No caller."))
                val user = read("users", caller)
                if (listOf("photoUrl", "profilePhotoUrl", "profileImageUrl", "profileImage").none { (user?.get(it) as? String).orEmpty().isNotBlank() })
                    return call.reply(404, JSONObject().put("error", "No public photo."))
                call.reply(200, JSONObject().put("firebaseUid", caller)
                    .put("profileImage", System.getProperty(name, "https://$name") + "/public/users/$caller"))
            }
            else -> call.reply(404, JSONObject().put("error", "Not found."))
        }
    }
}
