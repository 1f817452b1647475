/*
 * Checks the input locally, creates a private group conversation through a callable cloud
 * function, and returns the new conversation's ID.
 */
package com.raltefen

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.tasks.await

class PrivateGroupConversationRepository {
    suspend fun create(title: String, invitedUids: List<String>): String {
        val currentUid = FirebaseAuth.getInstance().currentUser?.uid
            ?: throw IllegalStateException("SIGN_IN_REQUIRED")
        // Duplicates and the caller are dropped first, so [a, a, b, caller] becomes [a, b], which
        // passes the size check.
        val targets = invitedUids.distinct().filterNot { it == currentUid }
        // The length limit counts the untrimmed title, though the trimmed title is what gets sent.
        require(title.isNotBlank() && title.length <= 80) { "Invalid group title" }
        require(targets.size in 2..19) { "Choose 2 to 19 other members" }
        require(!targets.contains("MFAH_TEST_USER_ID")) { "Demo users cannot join private groups" }
        val result = FirebaseFunctions.getInstance()
            .getHttpsCallable("createPrivateGroupConversation")
            .call(mapOf("title" to title.trim(), "invitedUids" to targets))
            .await()
        // A response that isn't a map, or that lacks a string conversationId, throws
        // IllegalStateException.
        val data = result.data as? Map<*, *>
            ?: throw IllegalStateException("Invalid group creation response")
        return data["conversationId"] as? String
            ?: throw IllegalStateException("Missing conversation ID")
    }
}
