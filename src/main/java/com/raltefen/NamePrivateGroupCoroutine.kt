/*
 * Creates a private group through the repository, then opens a fresh MessagesActivity with the
 * returned conversation id and title as extras; other failures show a long toast.
 */
package com.raltefen

import android.content.Intent
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

private suspend fun MessagesActivity.namePrivateGroupCoroutine(title: String, invitees: List<String>) {
    try {
        val repo = PrivateGroupConversationRepository()
        val conversationId = repo.create(title, invitees)
        startActivity(Intent(this, MessagesActivity::class.java)
            .putExtra("conversationId", conversationId)
            .putExtra("groupTitle", title))
    } catch (e: CancellationException) {
        // Rethrown so cancellation ends the coroutine rather than being reported as a group
        // creation failure.
        throw e
    } catch (e: Exception) {
        Toast.makeText(this, "Group creation unavailable: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

internal suspend fun createPrivateGroup(title: String, invitees: List<String>, activity: MessagesActivity) = activity.namePrivateGroupCoroutine(title, invitees)
