package com.raltefen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Decline button of the incoming-call notification: declines the call and removes the notification. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != CallNotificationHelper.ACTION_DECLINE) return
        val roomId = intent.getStringExtra("ROOM_ID").orEmpty()
        if (roomId.isBlank()) return
        CallNotificationHelper.cancelNotification(context, roomId)
        val pending = goAsync()
        val done = { ok: Boolean ->
            if (ok) MFAHCallState.clearWaiting(roomId)
            pending.finish()
        }
        if (intent.getBooleanExtra("IS_GROUP", false)) CallRepository().declineGroupCall(roomId, done)
        else CallRepository().updateCallStatus(roomId, "DECLINED", done)
    }
}
