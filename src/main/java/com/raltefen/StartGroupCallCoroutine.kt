/*
 * Starts a group call for a conversation: the repository returns a room id, and CallActivity is
 * opened as caller with IS_GROUP set. Exceptions become a long toast.
 */
package com.raltefen

import android.content.Intent
import android.widget.Toast

private suspend fun MessagesActivity.startGroupCallCoroutine(conversationId: String, isVideo: Boolean) {
    try {
        val repo = CallRepository()
        val roomId = repo.createPrivateGroupCall(conversationId, isVideo)
        val intent = Intent(this, CallActivity::class.java)
        intent.putExtra("ROOM_ID", roomId)
        intent.putExtra("IS_VIDEO", isVideo)
        intent.putExtra("IS_CALLER", true)
        intent.putExtra("IS_GROUP", true)
        // Reads the groupTitle extra that createPrivateGroup puts on the launching intent; a fixed
        // fallback title covers activities started without it.
        intent.putExtra("GROUP_TITLE", getIntent().getStringExtra("groupTitle") ?: "MFAH Private Group")
        startActivity(intent)
    } catch (e: Exception) {
        Toast.makeText(this, "Group call failed: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

internal suspend fun startGroupCall(conversationId: String, isVideo: Boolean, activity: MessagesActivity) = activity.startGroupCallCoroutine(conversationId, isVideo)
