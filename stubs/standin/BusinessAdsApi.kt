// Stand-in for the Navigator business-advertising backend (part of api.circles-host.example): applications with e-mail codes (recorded in `mailed`, not sent), photos, staff review, and nearby listings of paid ads; billing is not configured, so no checkout or payment ever completes.
package standin

import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object BusinessAdsApi {
    internal val businesses = LinkedHashMap<String, JSONObject>()
    private val codes = HashMap<String, String>()
    private val reviews = ArrayList<JSONObject>()
    private val random = SecureRandom()
    private val formKeys = listOf("name", "category", "description", "street", "city", "region", "postalCode",
        "country", "businessEmail", "businessPhone", "website", "openingHours")
    private val required = listOf("name", "category", "street", "city", "region", "postalCode", "country", "businessEmail", "businessPhone")

    /** Every verification mail "sent": address to code, in order. */
    val mailed: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(ArrayList())

    private class Refused(val status: Int, message: String) : Exception(message)

    fun handle(call: Call, path: String) = synchronized(this) {
        val me = CirclesApi.member(call) ?: return@synchronized call.reply(401, JSONObject().put("error", "Sign in required"))
        val uid = me.getString("user_id")
        val admin = me.opt("mfahAdmin") == true
        fun owned(id: String) = businesses[id]?.takeIf { it.getString("ownerUid") == uid } ?: throw Refused(404, "Business application not found")
        fun pending(id: String) = businesses[id]?.takeIf { it.getString("status") == "pending" } ?: throw Refused(404, "No pending application $id")
        fun staff() { if (!admin) throw Refused(403, "MFAH staff access required") }
        try {
            val body = if (path == "/photos") JSONObject() else call.json
            val out = JSONObject()
            when (if (path.isEmpty()) body.optString("action") else path) {
                "config" -> out.put("phoneStoreUrl", "").put("isAdmin", admin).put("plans", JSONArray(listOf(
                    "local" to "Local Business", "featured" to "Featured Business", "spotlight" to "Premium Spotlight"
                ).map { (id, label) -> JSONObject().put("id", id).put("label", label).put("available", false).put("currency", "usd").put("unitAmount", 0) }))
                "save_application" -> {
                    val missing = required.filter { body.optString(it).isBlank() }
                    if (missing.isNotEmpty()) throw Refused(400, "Missing: ${missing.joinToString()}")
                    if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(body.getString("businessEmail"))) throw Refused(400, "Invalid business email")
                    if (body.optString("website").let { it.isNotBlank() && !it.startsWith("https://") }) throw Refused(400, "Website must start with https://")
                    if (!body.optBoolean("authorized")) throw Refused(400, "Confirm you are authorized to represent this business")
                    val b = body.optString("id").takeIf { it.isNotBlank() }?.let { owned(it) }
                        ?: JSONObject().put("id", UUID.randomUUID().toString()).put("ownerUid", uid).put("emailVerified", false)
                            .put("adActive", false).put("photos", JSONArray())
                    if (b.optString("status") == "approved") throw Refused(409, "Approved listings cannot be edited")
                    if (b.optString("businessEmail") != body.getString("businessEmail")) b.put("emailVerified", false)
                    formKeys.forEach { b.put(it, body.optString(it).trim()) }
                    b.put("authorized", true).put("status", "draft")
                    businesses[b.getString("id")] = b
                    out.put("id", b.getString("id")).put("status", "draft")
                }
                "send_email_code" -> {
                    val b = owned(body.optString("id"))
                    val code = String.format("%06d", random.nextInt(1_000_000))
                    codes[b.getString("id")] = code
                    mailed += b.getString("businessEmail") to code
                    out.put("status", "code sent to ${b.getString("businessEmail")}")
                }
                "verify_email_code" -> {
                    val b = owned(body.optString("id"))
                    if (codes[b.getString("id")] != body.optString("code")) throw Refused(400, "Incorrect or expired code")
                    codes.remove(b.getString("id")); b.put("emailVerified", true)
                    out.put("status", "email verified")
                }
                "submit_application" -> {
                    val b = owned(body.optString("id"))
                    if (!b.getBoolean("emailVerified")) throw Refused(409, "Verify the business email first")
                    if (b.getString("status") != "draft") throw Refused(409, "Application is already ${b.getString("status")}")
                    b.put("status", "pending"); out.put("status", "pending")
                }
                "start_checkout" -> {
                    val b = owned(body.optString("businessId"))
                    if (b.getString("status") != "approved") throw Refused(409, "MFAH approval is required before payment")
                    throw Refused(503, "Billing is not configured for plan ${body.optString("plan")}")
                }
                "billing_portal" -> { owned(body.optString("businessId")); throw Refused(409, "No billing account for this business") }
                "my_applications" -> out.put("businesses", JSONArray(businesses.values.filter { it.getString("ownerUid") == uid }))
                "review_queue" -> {
                    staff()
                    out.put("applications", JSONArray(businesses.values.filter { it.getString("status") == "pending" }))
                    out.put("reviews", JSONArray(reviews.filter { it.getString("status") == "pending" }))
                }
                "review_business" -> {
                    staff()
                    val b = pending(body.optString("id"))
                    when (body.optString("decision")) {
                        "approved" -> {
                            val lat = body.optDouble("lat"); val lng = body.optDouble("lng")
                            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) throw Refused(400, "Verified coordinates required")
                            b.put("status", "approved").put("lat", lat).put("lng", lng)
                        }
                        "rejected" -> b.put("status", "rejected").put("reason", body.optString("reason"))
                        else -> throw Refused(400, "Unknown decision")
                    }
                    out.put("status", b.getString("status"))
                }
                "moderate_review" -> {
                    staff()
                    val review = reviews.firstOrNull { it.getInt("id") == body.optInt("reviewId") && it.getString("status") == "pending" }
                        ?: throw Refused(404, "No pending review")
                    review.put("status", if (body.optString("decision") == "approved") "published" else "rejected")
                    out.put("status", review.getString("status"))
                }
                "/photos" -> {
                    val b = owned(call.query["businessId"].orEmpty())
                    if (call.text.isEmpty()) throw Refused(400, "Empty photo")
                    b.getJSONArray("photos").put(JSONObject().put("bytes", call.text.length).put("uploadedAt", System.currentTimeMillis()))
                    out.put("status", "photo ${b.getJSONArray("photos").length()} uploaded")
                }
                "/nearby" -> {
                    // Only approved businesses whose paid ad is active are listed.
                    val lat = body.optDouble("lat"); val lng = body.optDouble("lng")
                    val radiusKm = body.optInt("radiusM", 5_000) / 1000.0
                    out.put("results", JSONArray(businesses.values.filter {
                        it.getString("status") == "approved" && it.getBoolean("adActive") &&
                            it.getString("category").equals(body.optString("category"), true)
                    }.map { it to NavigatorSearchApi.km(lat, lng, it.getDouble("lat"), it.getDouble("lng")) }
                        .filter { it.second <= radiusKm }.sortedBy { it.second }.take(body.optInt("maxResults", 15)).map { (b, km) ->
                            JSONObject().put("id", b.getString("id")).put("name", b.getString("name"))
                                .put("address", "${b.getString("street")}, ${b.getString("city")}").put("lat", b.getDouble("lat"))
                                .put("lng", b.getDouble("lng")).put("category", b.getString("category")).put("distanceKm", km)
                        }))
                }
                else -> throw Refused(400, "Unsupported action")
            }
            call.reply(200, out)
        } catch (e: Refused) {
            call.reply(e.status, JSONObject().put("error", e.message))
        }
    }
}
