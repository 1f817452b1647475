/*
 * Starts a one-to-one call: CallRepository creates a call for the friend, and the returned room
 * id, friend name, video flag and IS_CALLER=true are passed to CallActivity. Exceptions from
 * creating or launching the call are shown as a short toast instead.
 */
package com.raltefen

import android.content.Intent
import android.widget.Toast

private suspend fun MessagesActivity.startCallCoroutine(friendId: String, isVideo: Boolean, friendName: String) {
    try {
        val repo = CallRepository()
        val roomId = repo.createCall(friendId, isVideo)
        val intent = Intent(this, CallActivity::class.java)
        intent.putExtra("ROOM_ID", roomId)
        intent.putExtra("PEER_NAME", friendName)
        intent.putExtra("IS_VIDEO", isVideo)
        intent.putExtra("IS_CALLER", true)
        startActivity(intent)
    } catch (e: Exception) {
        Toast.makeText(this, "Call failed: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

internal suspend fun startDirectCall(friendId: String, isVideo: Boolean, activity: MessagesActivity, friendName: String) = activity.startCallCoroutine(friendId, isVideo, friendName)
