// Stand-in for Cloud Functions for Firebase callables: getHttpsCallable(name).call(data) runs the server side of the callables the app calls (createPrivateGroupConversation) in process, as the signed-in Auth user, against the Firestore stand-in; an unknown name fails with NOT_FOUND. Results arrive on the main thread.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance(): FirebaseFunctions {
            FirebaseApp.getInstance()
            return instance
        }
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> {
        // The handler runs in this process with the uid taken from the local FirebaseAuth stub,
        // whereas the real SDK sends the data over HTTPS with the user's ID token and the server
        // works out the caller from it.
        val response = Callables.byName[name]?.invoke(data, FirebaseAuth.getInstance().currentUser?.uid)
            ?: Tasks.forException(FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND))
        return response.continueWith { done ->
            val error = done.exception
            when {
                error is FirebaseFunctionsException -> throw error
                error != null -> throw FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL).apply { initCause(error) }
                else -> HttpsCallableResult(done.result)
            }
        }
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException internal constructor(message: String, val code: Code) : FirebaseException(message) {
    /**
     * Only five codes exist here, whereas the real Code enum also has OK, CANCELLED, UNKNOWN,
     * DEADLINE_EXCEEDED and the other gRPC status codes.
     */
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, PERMISSION_DENIED, UNAUTHENTICATED, INTERNAL }
}

/** The server-side handlers: (request data, caller uid or null) -> task of the response data. */
private object Callables {
    val byName: Map<String, (Any?, String?) -> Task<Any?>> = mapOf("createPrivateGroupConversation" to ::createPrivateGroupConversation)

    private fun invalid(message: String): Nothing = throw FirebaseFunctionsException(message, FirebaseFunctionsException.Code.INVALID_ARGUMENT)

    /**
     * {title, invitedUids} -> {conversationId}: a new conversations document holding the caller and 2 to 19
     * accepted friends (users/{caller}/friends/{uid} exists, users/{uid} exists), with their display names.
     */
    @Suppress("UNCHECKED_CAST")
    private fun createPrivateGroupConversation(data: Any?, caller: String?): Task<Any?> = try {
        caller ?: throw FirebaseFunctionsException("Sign in to create a private group", FirebaseFunctionsException.Code.UNAUTHENTICATED)
        val request = data as? Map<*, *> ?: invalid("Expected {title, invitedUids}")
        val title = (request["title"] as? String)?.trim().orEmpty()
        if (title.isEmpty() || title.length > 80) invalid("Group title must be 1 to 80 characters")
        val invited = request["invitedUids"] as? List<*> ?: invalid("invitedUids must be a list")
        if (invited.any { it !is String || it.isBlank() }) invalid("invitedUids must hold member ids")
        val targets = invited.map { it as String }.distinct().filterNot { it == caller }
        if (targets.size !in 2..19) invalid("Choose 2 to 19 other members")
        if ("MFAH_TEST_USER_ID" in targets) {
            throw FirebaseFunctionsException("Demo users cannot join private groups", FirebaseFunctionsException.Code.PERMISSION_DENIED)
        }
        val db = FirebaseFirestore.getInstance()
        val users = db.collection("users")
        val conversation = db.collection("conversations").document()
        val members = listOf(caller) + targets
        db.runTransaction { tx ->
            val profiles = members.associateWith { tx.get(users.document(it)) }
            val friends = targets.associateWith { tx.get(users.document(caller).collection("friends").document(it)) }
            for (uid in targets) {
                if (!profiles.getValue(uid).exists()) throw FirebaseFunctionsException("MFAH member not found: $uid", FirebaseFunctionsException.Code.NOT_FOUND)
                if (!friends.getValue(uid).exists()) {
                    throw FirebaseFunctionsException("Only accepted friends can be added to a private group", FirebaseFunctionsException.Code.PERMISSION_DENIED)
                }
            }
            val names = members.associateWith { uid ->
                profiles.getValue(uid).getString("displayName")?.takeIf { it.isNotBlank() }
                    ?: (if (uid == caller) FirebaseAuth.getInstance().currentUser?.displayName else null).orEmpty()
            }
            tx.set(
                conversation,
                mapOf(
                    "memberUids" to members,
                    "memberNames" to names,
                    "groupTitle" to title,
                    "createdBy" to caller,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )
            mapOf("conversationId" to conversation.id)
        } as Task<Any?>
    } catch (e: FirebaseFunctionsException) {
        Tasks.forException(e)
    }
}
