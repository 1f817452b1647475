/*
 * Reloads the SMS thread between two numbers into the activity's messagesBox. Fetched messages
 * replace all existing views, an empty result shows a centred placeholder, and each message
 * becomes a bubble. loadPstnMessages wraps this so fetch or render errors appear as a long toast
 * while cancellation still propagates.
 */
package com.raltefen

import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

private suspend fun MessagesActivity.refreshPstnMessagesCoroutine(myNum: String, contactNum: String) {
    val messages = MfahPstnRepository.getMessages(myNum, contactNum)
    // Cleared only after the fetch returns, so a failed fetch leaves the previous bubbles in
    // place.
    messagesBox.removeAllViews()
    if (messages.isEmpty()) {
        val empty = TextView(this)
        empty.text = "No SMS history."
        empty.setTextColor(Color.LTGRAY)
        empty.gravity = Gravity.CENTER
        empty.setPadding(0, dp(40), 0, dp(40))
        messagesBox.addView(empty)
    }

    for (message in messages) {
        val sender = if (message.direction == "inbound") contactNum else "Me"
        addMessageBubble(
            sender,
            message.text, "",
            message.mediaUrls.firstOrNull() ?: "",
            message.direction == "outbound",
            message.id
        )
    }
}

internal suspend fun loadPstnMessages(myNum: String, contactNum: String, activity: MessagesActivity) = try {
    activity.refreshPstnMessagesCoroutine(myNum, contactNum)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Toast.makeText(activity, "SMS Failed: ${e.message}", Toast.LENGTH_LONG).show()
}
