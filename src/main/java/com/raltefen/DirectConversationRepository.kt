/*
 * Opens a two-person conversation with a friend and returns its id. The id is derived from both
 * member uids, so both members reach the same document. The method checks the signed-in user and
 * the friend's profile first, then merges member fields into the conversation document.
 */
package com.raltefen

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import java.security.MessageDigest

class DirectConversationRepository {

    suspend fun open(friendId: String, isDebug: Boolean): String {
        val me = FirebaseAuth.getInstance().currentUser
            ?: throw IllegalStateException("Sign in to open messages")
        // A blank id, or your own uid, is rejected before any database read.
        require(friendId.isNotBlank() && friendId != me.uid) { "Choose another MFAH member" }
        val db = FirebaseFirestore.getInstance()
        // The demo id throws before any Firestore read or write.
        if (friendId == DemoLauncher.TEST_USER_ID) {
            throw IllegalArgumentException("MFAH Test User is a local debug demo (no conversation is created)")
        }
        val friendSnap = db.collection("users").document(friendId).get().await()
        require(friendSnap.exists()) { "MFAH member not found" }
        val friendName = friendSnap.getString("displayName").orEmpty()
        // Sorting makes the pair order-independent. For example, uids "b" and "a" both hash the
        // text "a\nb" into one 64-character hex id.
        val members = listOf(me.uid, friendId).sorted()
        val conversationId = MessageDigest.getInstance("SHA-256")
            .digest(members.joinToString("\n").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // Merge keeps any fields that are not listed here.
        db.collection("conversations").document(conversationId).set(
            mapOf(
                "memberUids" to members,
                "memberNames" to mapOf(
                    me.uid to (me.displayName.orEmpty()),
                    friendId to friendName,
                ),
            ),
            SetOptions.merge(),
        ).await()
        return conversationId
    }
}
