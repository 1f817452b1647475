/*
 * Connects the app to Firebase Auth, Firestore, Storage and an HTTP backend endpoint for creator
 * submissions. Drafts are written straight to the creatorSubmissions collection by save and read
 * back by get, mine and adminQueue. Other operations go through action, which posts JSON signed
 * with the user's ID token. upload reads the file's name and size, asks action for a bucket and
 * path, then sends the file to Storage while reporting percent progress. Each Firebase Task is
 * turned into a suspending call by await.
 */
package com.raltefen

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Client gateway to the Creator backend. */
object CreatorStudioRepository {
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
    private val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    private val submissions get() = db.collection("creatorSubmissions")

    /**
     * Suspends until the Task finishes, then returns its result or rethrows its failure. The
     * isActive checks stop a listener from resuming a continuation that was already cancelled.
     */
    suspend fun <T> await(task: Task<T>): T =
        suspendCancellableCoroutine { c ->
            task.addOnSuccessListener { if (c.isActive) c.resume(it) }
                .addOnFailureListener { if (c.isActive) c.resumeWithException(it) }
        }

    /**
     * Throws when no user is signed in, so save, mine and records fail before any Firestore
     * request.
     */
    private fun uid(): String = auth.currentUser?.uid
        ?: throw IllegalArgumentException("Sign in to use Creator Studio.")

    /**
     * A null id creates a new document under a random UUID with the owner, kind and DRAFT status
     * fields. Any other id only updates metadata, contactEmail and updatedAt, so this method
     * leaves ownership, kind and status as they are. Either way it returns the submission id.
     */
    suspend fun save(id: String?, kind: String, parentId: String?, metadata: Map<String, Any?>, email: String): String {
        val owner = uid(); val sid = id ?: UUID.randomUUID().toString()
        val data = mutableMapOf<String, Any?>(
            "metadata" to metadata,
            "contactEmail" to email.trim(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        if (id == null) {
            data.putAll(
                mapOf(
                    "ownerUid" to owner,
                    "creatorId" to owner,
                    "accountUserId" to owner,
                    "submissionId" to sid,
                    "kind" to kind,
                    "status" to "DRAFT",
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )
            // A parentId is stored only on creation and only when it is not blank, so "" or "  "
            // is left out.
            if (!parentId.isNullOrBlank()) data["parentId"] = parentId
            await(submissions.document(sid).set(data))
        } else {
            // Unlike set, Firestore update fails when no document has this id.
            await(submissions.document(sid).update(data))
        }
        return sid
    }

    /**
     * A missing document has null data, which is turned into an exception here.
     */
    suspend fun get(id: String): Map<String, Any?> =
        await(submissions.document(id).get()).data ?: throw IllegalStateException("Submission not found")

    /**
     * Documents whose data is null come back as empty maps instead of being dropped.
     */
    suspend fun mine(): List<Pair<String, Map<String, Any?>>> =
        await(submissions.whereEqualTo("ownerUid", uid()).get()).documents.map { it.id to (it.data ?: emptyMap()) }

    suspend fun adminQueue(): List<Pair<String, Map<String, Any?>>> =
        await(submissions.whereEqualTo("status", "UNDER_REVIEW").get()).documents.map { it.id to (it.data ?: emptyMap()) }

    suspend fun isAdmin(): Boolean {
        // Passing true forces a token refresh, so a claim granted after sign-in is seen. With no
        // signed-in user the result is false.
        val token = auth.currentUser?.getIdToken(true)?.let { await(it) } ?: return false
        return token.claims["mfahAdmin"] == true
    }

    suspend fun records(
        collection: String
    ): List<Pair<String, Map<String, Any?>>> =
        await(
            db.collection(collection).whereEqualTo("creatorId", uid()).get()
        ).documents.map { it.id to (it.data ?: emptyMap()) }

    /**
     * Runs on the IO dispatcher. The action key is added last and overrides any "action" in
     * values, so values {a=1} with action "x" sends {"a":1,"action":"x"}. Returns only the reply's
     * data object.
     */
    suspend fun action(action: String, values: Map<String, Any?> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        val user = auth.currentUser ?: throw IllegalArgumentException("Sign in to continue.")
        val token = await(user.getIdToken(false)).token ?: throw IllegalStateException("Sign in again.")
        // The base URL comes from the functions.example system property and falls back to the
        // default when it is unset.
        val connection = URL(System.getProperty("functions.example", "https://functions.example") + "/creatorApi").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"; connection.connectTimeout = 15_000; connection.readTimeout = 125_000
            connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(JSONObject(values + ("action" to action)).toString().toByteArray()) }
            val status = connection.responseCode
            // Non-2xx replies are read from the error stream, which can be null and so leaves body
            // null.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            val parsed = body?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (status !in 200..299) {
                // Uses the backend's error text when it is present and not blank; otherwise uses a
                // generic HTTP status message.
                val message = parsed?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "Creator backend unavailable (HTTP $status). Your draft is retained; please retry after service is available."
                throw IllegalStateException(message)
            }
            // Even a 2xx reply fails here when its body is not JSON or has no data object.
            parsed?.optJSONObject("data") ?: throw IllegalStateException("Invalid backend response")
        } finally { connection.disconnect() }
    }

    suspend fun upload(context: Context, id: String, role: String, uri: Uri, progress: (Int) -> Unit) {
        var name = role
        // -1 marks an unknown size until the provider reports one.
        var size = -1L
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (ni >= 0) name = c.getString(ni) ?: role
                val si = c.getColumnIndex(OpenableColumns.SIZE); if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
            }
        }
        // Fail before a network request.
        if (size <= 0L) {
            throw IllegalArgumentException("The selected file must report a nonzero size. Save it on this device and select it again.")
        }
        val mime = context.contentResolver.getType(uri)
            ?: throw IllegalStateException("The selected file has no supported media type.")
        val allocation = action("beginUpload", mapOf("submissionId" to id, "role" to role, "mime" to mime, "size" to size, "name" to name))
        // The bucket and path come from the beginUpload reply; getString throws if either is
        // missing.
        val ref = FirebaseStorage.getInstance("gs://${allocation.getString("bucket")}").reference.child(allocation.getString("path"))
        val total = size
        // Progress is a whole-number percent: 2,500 of 10,000 bytes gives 25. The size check above
        // keeps total above zero.
        await(ref.putFile(uri, StorageMetadata.Builder().setContentType(mime).build())
            .addOnProgressListener { progress(((it.bytesTransferred * 100) / total).toInt()) })
    }
}
