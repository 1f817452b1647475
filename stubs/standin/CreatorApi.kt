// Stand-in for the creator backend (functions.example/creatorApi): takes {action, …} from a member signed in with a Firebase ID token and runs the moderation workflow on the creatorSubmissions documents of the Firestore stand-in (DRAFT → UPLOADING → UNDER_REVIEW → APPROVED / NEEDS_CHANGES / REJECTED → PUBLISHED ⇄ UNPUBLISHED; a revision goes back to DRAFT), allocates upload paths in the Storage stand-in and checks what landed there, lists published cinema in creatorCinema, serves stored assets, and accepts offered agreements; review and preview only for tokens carrying the mfahAdmin claim.
package standin

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Store
import com.google.firebase.firestore.Transaction
import com.google.firebase.storage.FirebaseStorage
import org.json.JSONArray
import org.json.JSONObject
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID

object CreatorApi : Host("functions.example") {
    private const val POLICY_VERSION = "mfah-creator-2026-09-27"
    private const val BUCKET = "mfah-creator-uploads"
    /** The category list the studio offers. */
    val categories = mutableListOf(
        "ENTERTAINMENT", "MUSIC", "FINANCE", "BUSINESS", "NEWS", "SPORTS", "AUTOMOTIVE", "TRAVEL", "TECHNOLOGY",
        "FASHION", "FOOD", "EDUCATION", "COMEDY", "POLITICS / CIVIC", "HEALTH & WELLNESS", "LIFESTYLE", "OTHER",
    )
    private val editable = setOf("DRAFT", "UPLOADING", "NEEDS_CHANGES")
    private val revisable = setOf("PUBLISHED", "UNPUBLISHED", "REJECTED", "APPROVED")
    private val cinema = setOf("MOVIE", "SITCOM", "MICRODRAMA", "SEASON", "EPISODE")
    private val roles = mapOf(
        "REEL" to listOf("media", "artwork"), "MOVIE" to listOf("media", "artwork", "backdrop", "trailer", "captions"),
        "SITCOM" to listOf("artwork", "backdrop", "trailer"), "EPISODE" to listOf("media", "artwork", "captions"),
        "MICRODRAMA" to listOf("artwork", "backdrop", "trailer"), "PODCAST_SHOW" to listOf("artwork"),
        "PODCAST_EPISODE" to listOf("media", "artwork"), "COMMERCIAL" to listOf("media", "artwork"),
    )
    /** Asset download tokens handed out by preview and publish: token -> (bucket, path, mime). */
    private val assetTokens = HashMap<String, Triple<String, String, String>>()

    private class Refusal(val status: Int, message: String) : Exception(message)

    private fun refuse(status: Int, message: String): Nothing = throw Refusal(status, message)

    private val db get() = FirebaseFirestore.getInstance()
    private fun submission(id: String) = db.collection("creatorSubmissions").document(id)
    private fun requested(body: JSONObject) = body.optString("submissionId").ifBlank { refuse(400, "submissionId required") }

    override fun handle(call: Call) {
        if (call.method == "GET" && call.path.startsWith("/creatorApi/assets/")) return asset(call)
        if (call.method != "POST" || call.path != "/creatorApi") return call.reply(404, JSONObject().put("error", "not found"))
        val claims = claims(call.bearer) ?: return call.reply(401, JSONObject().put("error", "Sign in to use Creator Studio."))
        val uid = claims.optString("user_id").ifBlank { claims.optString("sub") }
        val admin = claims.opt("mfahAdmin") == true
        val body = call.json
        try {
            val data = synchronized(this) {
                when (body.optString("action")) {
                    "configuration" -> JSONObject().put("categories", JSONArray(categories)).put("policyVersion", POLICY_VERSION)
                    "beginUpload" -> beginUpload(uid, body)
                    "submit" -> submit(uid, body)
                    "review" -> if (admin) review(uid, body) else refuse(403, "Designated MFAH administrator required.")
                    "preview" -> if (admin) preview(body) else refuse(403, "Designated MFAH administrator required.")
                    "publish" -> publish(uid, body)
                    "unpublish" -> unpublish(uid, body)
                    "revise" -> revise(uid, body)
                    "acceptAgreement" -> acceptAgreement(uid, body)
                    else -> refuse(400, "Unknown action ${body.optString("action")}")
                }
            }
            call.reply(200, JSONObject().put("data", data))
        } catch (e: Refusal) {
            call.reply(e.status, JSONObject().put("error", e.message))
        }
    }

    /** The claims of an unexpired Firebase ID token (the payload is the token's middle part), or null. */
    private fun claims(token: String?): JSONObject? {
        val payload = token?.split('.')?.getOrNull(1) ?: return null
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(payload))) }.getOrNull() ?: return null
        if (claims.optLong("exp") <= System.currentTimeMillis() / 1000) return null
        return claims.takeIf { it.optString("user_id").isNotBlank() || it.optString("sub").isNotBlank() }
    }

    /** Runs [block] in a Firestore transaction now and hands back its result or its exception. */
    private fun <T> transaction(block: (Transaction) -> T): T {
        var outcome: Result<T>? = null
        db.runTransaction { tx -> outcome = runCatching { block(tx) }; outcome!!.getOrThrow() }
        return outcome!!.getOrThrow()
    }

    /** The caller's own submission named by the request. */
    private fun owned(tx: Transaction, uid: String, body: JSONObject): Map<String, Any?> {
        val data = tx.get(submission(requested(body))).data ?: refuse(404, "Submission not found")
        if (data["ownerUid"] != uid) refuse(403, "Only the submission's owner can do this.")
        return data
    }

    @Suppress("UNCHECKED_CAST")
    private fun assets(data: Map<String, Any?>) = (data["assets"] as? Map<String, Map<String, Any?>>).orEmpty()

    private fun stored(asset: Map<String, Any?>) =
        FirebaseStorage.getInstance("gs://${asset["bucket"]}").file(asset["path"].toString())

    private fun beginUpload(uid: String, body: JSONObject) = transaction { tx ->
        val data = owned(tx, uid, body)
        val kind = data["kind"].toString()
        if (data["status"] !in editable) refuse(409, "Files can only be added to a draft.")
        val role = body.optString("role")
        if (role !in roles[kind] ?: listOf("artwork")) refuse(400, "$kind does not take a $role file.")
        val mime = body.optString("mime")
        val accepted = when (role) {
            "artwork", "backdrop" -> mime in setOf("image/jpeg", "image/png", "image/webp")
            "captions" -> mime in setOf("text/vtt", "application/x-subrip", "text/plain")
            else -> mime.startsWith("video/") || (kind == "PODCAST_EPISODE" && mime.startsWith("audio/"))
        }
        if (!accepted) refuse(400, "$mime is not accepted for $role.")
        val size = body.optLong("size")
        if (size <= 0) refuse(400, "The file must have a nonzero size.")
        val name = body.optString("name").ifBlank { role }
        val path = "creator/$uid/${data["submissionId"]}/$role/${UUID.randomUUID()}-${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
        val asset = mapOf("uploadedName" to name, "bucket" to BUCKET, "path" to path, "mime" to mime, "size" to size)
        tx.update(submission(data["submissionId"].toString()), mapOf("assets" to assets(data) + (role to asset), "status" to "UPLOADING"))
        JSONObject().put("bucket", BUCKET).put("path", path)
    }

    @Suppress("UNCHECKED_CAST")
    private fun submit(uid: String, body: JSONObject) = transaction { tx ->
        if (!body.optBoolean("accepted") || body.optString("policyVersion") != POLICY_VERSION) {
            refuse(400, "Accept the current MFAH creator policy ($POLICY_VERSION) to submit.")
        }
        val data = owned(tx, uid, body)
        val kind = data["kind"].toString()
        if (data["status"] !in editable) refuse(409, "Only a draft can be submitted.")
        val metadata = data["metadata"] as? Map<String, Any?> ?: emptyMap()
        if (metadata["title"]?.toString().isNullOrBlank()) refuse(400, "A title is required.")
        val email = data["contactEmail"]?.toString().orEmpty()
        if (kind != "REEL" && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) refuse(400, "A contact email is required.")
        val files = assets(data)
        if ("media" in roles[kind].orEmpty() && "media" !in files) refuse(400, "Upload the media file before submitting.")
        val checks = files.mapValues { (role, asset) ->
            val file = stored(asset)
            if (!file.isFile || file.length() != (asset["size"] as Number).toLong()) refuse(400, "The $role upload is incomplete.")
            "${asset["mime"]}, ${file.length()} bytes received"
        }
        tx.update(submission(data["submissionId"].toString()), mapOf(
            "status" to "UNDER_REVIEW", "technicalChecks" to checks, "reviewNote" to "",
            "policyAcceptance" to mapOf("version" to POLICY_VERSION, "acceptedBy" to uid, "acceptedAt" to System.currentTimeMillis()),
        ))
        JSONObject().put("status", "UNDER_REVIEW")
    }

    private fun review(uid: String, body: JSONObject) = transaction { tx ->
        val id = requested(body)
        val data = tx.get(submission(id)).data ?: refuse(404, "Submission not found")
        if (data["status"] != "UNDER_REVIEW") refuse(409, "This submission is not awaiting review.")
        val decision = body.optString("decision")
        val note = body.optString("note").trim()
        val basis = body.optString("rightsBasis").trim()
        when (decision) {
            "APPROVED" -> if (!body.optBoolean("policyReviewed") || !body.optBoolean("rightsVerified") || basis.isEmpty()) {
                refuse(400, "Approval needs the policy review, verified rights and the rights basis.")
            }
            "NEEDS_CHANGES", "REJECTED" -> if (note.isEmpty()) refuse(400, "Tell the creator why in the review note.")
            else -> refuse(400, "Unknown decision $decision")
        }
        tx.update(submission(id), mapOf(
            "status" to decision, "moderationStatus" to decision, "reviewNote" to note, "rightsBasis" to basis,
            "policyReviewed" to body.optBoolean("policyReviewed"), "rightsVerified" to body.optBoolean("rightsVerified"),
            "ratingVerified" to body.optBoolean("ratingVerified"), "reviewedBy" to uid, "reviewedAt" to System.currentTimeMillis(),
        ))
        JSONObject().put("status", decision)
    }

    /** A URL on this server that serves the stored asset. */
    private fun assetUrl(asset: Map<String, Any?>): String {
        val token = UUID.randomUUID().toString()
        assetTokens[token] = Triple(asset["bucket"].toString(), asset["path"].toString(), asset["mime"].toString())
        return System.getProperty(name, "https://$name") + "/creatorApi/assets/$token"
    }

    private fun preview(body: JSONObject) = transaction { tx ->
        val data = tx.get(submission(requested(body))).data ?: refuse(404, "Submission not found")
        val asset = assets(data)[body.optString("role")] ?: refuse(404, "No ${body.optString("role")} file.")
        if (!stored(asset).isFile) refuse(404, "The ${body.optString("role")} file has not landed.")
        JSONObject().put("url", assetUrl(asset)).put("mime", asset["mime"])
    }

    /** Serves a stored asset. */
    private fun asset(call: Call) {
        val (bucket, path, mime) = synchronized(this) { assetTokens[call.path.substringAfterLast('/')] }
            ?: return call.reply(404, JSONObject().put("error", "not found"))
        val file = FirebaseStorage.getInstance("gs://$bucket").file(path)
        if (!file.isFile) return call.reply(404, JSONObject().put("error", "not found"))
        call.reply(200, file.readBytes(), mime)
    }

    @Suppress("UNCHECKED_CAST")
    private fun publish(uid: String, body: JSONObject) = transaction { tx ->
        val data = owned(tx, uid, body)
        val id = data["submissionId"].toString()
        val kind = data["kind"].toString()
        if (data["status"] != "APPROVED") refuse(409, "Only approved content can be published.")
        val metadata = data["metadata"] as? Map<String, Any?> ?: emptyMap()
        val scheduled = metadata["publicationDate"]?.toString()?.takeIf { it.isNotBlank() }?.let {
            runCatching { OffsetDateTime.parse(it) }.getOrElse { refuse(400, "The schedule must be an ISO date/time with timezone.") }
        }?.takeIf { it.isAfter(OffsetDateTime.now()) }
        val parent = (data["parentId"] as? String)?.let { tx.get(submission(it)).data }
        val changes = mutableMapOf<String, Any?>("status" to "PUBLISHED", "publishedAt" to System.currentTimeMillis())
        if (scheduled != null) changes["scheduledAt"] = scheduled.toString()
        var listing: Map<String, Any?>? = null
        if (kind in cinema) {
            val parentContentId = parent?.let { it["contentId"] ?: refuse(409, "Publish the ${it["kind"]} first.") }
            val counter = db.collection("creatorCounters").document("cinema")
            val contentId = data["contentId"] as? Long ?: ((tx.get(counter).getLong("next") ?: 1_000_001L).also {
                tx.set(counter, mapOf("next" to it + 1))
            })
            changes["contentId"] = contentId
            listing = mapOf(
                "id" to contentId, "kind" to kind, "ownerUid" to data["ownerUid"], "parentContentId" to parentContentId,
                "metadata" to metadata, "assets" to assets(data).mapValues { (_, asset) -> assetUrl(asset) },
                "status" to "PUBLISHED", "moderationStatus" to "APPROVED", "rightsVerified" to data["rightsVerified"],
                "ratingVerified" to data["ratingVerified"], "streamAllowed" to (data["rightsVerified"] == true), "isPublished" to true,
            )
        }
        tx.update(submission(id), changes)
        listing?.let { tx.set(db.collection("creatorCinema").document(id), it) }
        JSONObject().put("status", "PUBLISHED").apply { if (scheduled != null) put("scheduledAt", scheduled.toString()) }
    }

    /** The submissions filed under [parent] (read under the transaction's store lock). */
    private fun childrenOf(parent: String) = Store.docs.subMap("creatorSubmissions/", "creatorSubmissions/\uffff")
        .filter { (path, row) -> path.count { it == '/' } == 1 && row["parentId"] == parent }.map { (path, row) -> path.substringAfter('/') to row }

    /** Takes [id] and, with [children], its published episodes out of discovery. */
    private fun takeDown(tx: Transaction, id: String, data: Map<String, Any?>, children: Boolean) {
        val rows = listOf(id to data) + if (children) childrenOf(id).flatMap { (child, row) -> listOf(child to row) + childrenOf(child) } else emptyList()
        rows.filter { (_, row) -> row["status"] == "PUBLISHED" }.forEach { (rowId, row) ->
            if (rowId != id) tx.update(submission(rowId), mapOf("status" to "UNPUBLISHED"))
            if (row["contentId"] != null) tx.update(db.collection("creatorCinema").document(rowId), mapOf("isPublished" to false, "status" to "UNPUBLISHED"))
        }
    }

    private fun unpublish(uid: String, body: JSONObject) = transaction { tx ->
        val data = owned(tx, uid, body)
        if (data["status"] != "PUBLISHED") refuse(409, "Only published content can be unpublished.")
        takeDown(tx, data["submissionId"].toString(), data, children = false)
        tx.update(submission(data["submissionId"].toString()), mapOf("status" to "UNPUBLISHED"))
        JSONObject().put("status", "UNPUBLISHED")
    }

    private fun revise(uid: String, body: JSONObject) = transaction { tx ->
        val data = owned(tx, uid, body)
        if (data["status"] !in revisable) refuse(409, "This submission cannot be revised now.")
        takeDown(tx, data["submissionId"].toString(), data, children = true)
        tx.update(submission(data["submissionId"].toString()), mapOf("status" to "DRAFT", "moderationStatus" to "PENDING"))
        JSONObject().put("status", "DRAFT")
    }

    private fun acceptAgreement(uid: String, body: JSONObject) = transaction { tx ->
        if (!body.optBoolean("accepted")) refuse(400, "The agreement must be accepted.")
        val ref = db.collection("creatorAgreements").document(body.optString("agreementId").ifBlank { refuse(400, "agreementId required") })
        val agreement = tx.get(ref).data ?: refuse(404, "Agreement not found")
        if (agreement["creatorId"] != uid) refuse(403, "This agreement is offered to another creator.")
        if (agreement["status"] != "OFFERED") refuse(409, "This agreement is not open for acceptance.")
        if (agreement["version"].toString() != body.optString("version")) refuse(409, "A different version of this agreement is offered.")
        tx.update(ref, mapOf("status" to "ACCEPTED", "acceptedVersion" to agreement["version"], "acceptedBy" to uid, "acceptedAt" to System.currentTimeMillis()))
        JSONObject().put("status", "ACCEPTED")
    }
}
