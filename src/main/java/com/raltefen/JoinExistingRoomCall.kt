/*
 * Joins the call through CallRepository, then opens it passing false, and any exception is shown
 * as a long toast instead of propagating.
 */
package com.raltefen

import android.widget.Toast

suspend fun ListenRoomActivity.joinExistingRoomCall(
    callId: String,
    video: Boolean,
    name: String
) {
    try {
        CallRepository().joinGroupCall(callId)
        openExistingGroupCall(callId, video, name, false)
    } catch (error: Exception) {
        Toast.makeText(this, "Could not join existing room call: ${error.message}", Toast.LENGTH_LONG).show()
    }
}
