/*
 * Creates this room's conference, opens the returned call id passing true, and shows any exception
 * as a long toast.
 */
package com.raltefen

import android.widget.Toast

suspend fun ListenRoomActivity.startRoomCall(video: Boolean, callName: String) {
    try {
        val callId = CallRepository().createRoomConference(roomId, video, callName)
        openExistingGroupCall(callId, video, callName, true)
    } catch (error: Exception) {
        Toast.makeText(this, "Could not start room call: ${error.message}", Toast.LENGTH_LONG).show()
    }
}
