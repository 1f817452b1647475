/*
 * Turns incoming push payloads that describe chat messages into high-priority Android
 * notifications. handle filters on the payload's type, pulls out the ids and passes them to
 * showMessage. showMessage checks the notification permission and MFAHChromeBell.alerts, creates a
 * channel per bell style, and builds a tap intent that opens either the inbox or one chat. The
 * notification id and the PendingIntent request code come from the same key, so a new message for
 * the same group, room or friend replaces the earlier notification instead of stacking.
 */
package com.raltefen

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

object MFAHPhonePushRouter {
    const val CHANNEL = "mfah_phone_messages_v2"
    private const val GROUP = "mfah_phone_messages"

    fun handle(context: Context, data: Map<String, String>, title: String, body: String): Boolean {
        // The keys are tried in order: "type", then "event", then "notificationType". A present
        // but empty "type" still wins. Lowercasing lets "New_Message" match "new_message".
        val type = (data["type"] ?: data["event"] ?: data["notificationType"].orEmpty()).lowercase()
        // Returning false tells the caller this payload is not a chat message and was not shown.
        if (type !in setOf("message", "new_message", "chat_message", "phone_message", "group_message", "private_message")) return false
        val conversation = data["conversationId"].orEmpty()
        val room = data["roomId"].orEmpty()
        val friend = data["friendId"].orEmpty().ifBlank { data["senderId"].orEmpty() }
        // A payload counts as a group message either by its type or by an "isGroup" flag, compared
        // ignoring case.
        val group = type == "group_message" || data["isGroup"].equals("true", true)
        showMessage(
            context = context,
            title = title,
            body = body,
            friendId = friend,
            conversationId = if (group) conversation else "",
            roomId = room,
            groupTitle = data["groupTitle"].orEmpty(),
            isGroup = group
        )
        return true
    }

    fun showMessage(
        context: Context,
        title: String,
        body: String,
        friendId: String = "",
        conversationId: String = "",
        roomId: String = "",
        groupTitle: String = "",
        isGroup: Boolean = false
    ) {
        // On Android 13 and later, a missing POST_NOTIFICATIONS grant drops the message silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        if (!MFAHChromeBell.alerts(context)) return
        // A channel's sound is fixed once created, so each bell gets its own channel.
        val channel = CHANNEL + "_bell" + MFAHChromeBell.style(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(channel, "MFAH Phone • Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Private and group messaging alerts"
                    setSound(MFAHChromeBell.soundUri(context), Notification.AUDIO_ATTRIBUTES_DEFAULT)
                    enableVibration(true)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                }
            )
        }
        // Only when all three ids are blank does the tap open the inbox rather than a chat.
        val target = if (friendId.isBlank() && conversationId.isBlank() && roomId.isBlank()) MessagesInboxActivity::class.java else MessagesActivity::class.java
        val open = Intent(context, target).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Extras follow a priority: a group conversation first, then a direct friend, then a
            // room.
            if (isGroup && conversationId.isNotBlank()) {
                putExtra("conversationId", conversationId)
                putExtra("groupTitle", groupTitle.ifBlank { title })
            } else if (friendId.isNotBlank() && !isGroup) {
                putExtra("friendId", friendId)
                putExtra("friendName", title)
            } else if (roomId.isNotBlank()) {
                putExtra("roomId", roomId)
            }
        }
        // The key takes the first non-blank of conversation, room and friend. For example, with a
        // blank conversation and room "r1", the key is "r1". With all three blank, it is "inbox".
        val key = conversationId.ifBlank { roomId.ifBlank { friendId.ifBlank { "inbox" } } }
        // Masking the sign bit keeps the id non-negative. For example, a hash of -5 becomes
        // 2147483643.
        val id = (key.hashCode()) and Int.MAX_VALUE
        // FLAG_UPDATE_CURRENT puts the latest extras into the PendingIntent already held for this
        // key.
        val pending = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val mainTitle = if (isGroup) groupTitle.ifBlank { "MFAH Group" } else title
        // In groups the sender's title is prefixed: title "T" with body "B" shows "T: B".
        val detail = if (isGroup && title.isNotBlank()) "$title: $body" else body
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(mainTitle)
            .setContentText(detail)
            .setStyle(NotificationCompat.BigTextStyle().bigText(detail))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(NotificationCompat.Builder(context, channel).setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle("MFAH Presence").setContentText("New message").build())
            .setGroup(GROUP)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        manager.notify(id, notification)
    }
}
