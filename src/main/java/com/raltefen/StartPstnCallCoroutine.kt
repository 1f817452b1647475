/*
 * Places a call to a phone number: the repository sets up a bridge for the number and returns a
 * room id, which CallActivity receives with the number as peer name and IS_CALLER=true.
 */
package com.raltefen

import android.content.Intent
import android.widget.Toast

private suspend fun MessagesActivity.startPstnCallCoroutine(contactNum: String, isVideo: Boolean) {
    try {
        val repo = CallRepository()
        val roomId = repo.initiateTelnyxBridge(contactNum, isVideo)
        val intent = Intent(this, CallActivity::class.java)
        intent.putExtra("ROOM_ID", roomId)
        // No contact name is looked up; the raw number is shown as the peer.
        intent.putExtra("PEER_NAME", contactNum)
        intent.putExtra("IS_VIDEO", isVideo)
        intent.putExtra("IS_CALLER", true)
        startActivity(intent)
    } catch (e: Exception) {
        Toast.makeText(this, "PSTN Call failed: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

internal suspend fun placePstnCall(contactNum: String, isVideo: Boolean, activity: MessagesActivity) = activity.startPstnCallCoroutine(contactNum, isVideo)
