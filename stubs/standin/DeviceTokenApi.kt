// Stand-in for the MFAH admin device registry (admin.example): POST /api/user/v2/firebase-device-token with a Firebase ID token as Bearer and {"device_token"} records that messaging token for the signed-in member; GET lists the member's registered tokens.
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

object DeviceTokenApi : Host("admin.example") {
    private val tokens = mutableMapOf<String, MutableSet<String>>()

    @Synchronized
    override fun handle(call: Call) {
        val uid = runCatching {
            val payload = JSONObject(String(Base64.getUrlDecoder().decode(call.bearer!!.split('.')[1])))
            payload.optString("user_id").ifBlank { payload.optString("sub") }
        }.getOrNull()?.ifBlank { null } ?: return call.reply(401, JSONObject().put("error", "Sign in first."))
        if (call.path != "/api/user/v2/firebase-device-token") return call.reply(404, JSONObject().put("error", "Not found."))
        when (call.method) {
            "POST" -> {
                val token = call.json.optString("device_token").trim()
                if (token.isEmpty()) return call.reply(400, JSONObject().put("error", "device_token is required."))
                tokens.getOrPut(uid) { linkedSetOf() } += token
                call.reply(200, JSONObject().put("registered", true).put("devices", tokens.getValue(uid).size))
            }
            "GET" -> call.reply(200, JSONObject().put("tokens", JSONArray(tokens[uid].orEmpty().toList())))
            else -> call.reply(405, JSONObject().put("error", "Method not allowed."))
        }
    }
}
