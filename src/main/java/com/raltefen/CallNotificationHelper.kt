/*
 * Posts and cancels the incoming-call notification for a call room. callIntent builds the
 * CallActivity intent for both the ringing and the answered state. showIncomingCallNotification
 * wraps it as the content, full-screen and answer actions, adds a decline broadcast to
 * CallActionReceiver, and posts a CallStyle notification on a high-importance ringtone channel.
 * The notification ID is the room id's hash, so showing the same room again replaces its
 * notification and cancelNotification with that room id removes it.
 */
package com.raltefen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

object CallNotificationHelper {

  private const val CHANNEL_ID = "mfah_calls_channel_v2"
  const val ACTION_DECLINE = "DECLINE_CALL"
  const val RING_TIMEOUT_MS = 45_000L

  /**
   * Different room ids can share a hash, and then one room's notification replaces or cancels the
   * other's.
   */
  private fun notificationId(roomId: String): Int =
    roomId.hashCode()

  fun callIntent(
    context: Context,
    roomId: String,
    isVideo: Boolean,
    isGroup: Boolean,
    callerName: String,
    title: String,
    accepted: Boolean
  ): Intent =
    Intent(context, CallActivity::class.java).apply {
      putExtra("ROOM_ID", roomId)
      putExtra("IS_VIDEO", isVideo)
      // Always false here, since these intents are only built for the receiving side.
      putExtra("IS_CALLER", false)
      putExtra("IS_GROUP", isGroup)
      putExtra("CALLER_NAME", callerName)
      putExtra("GROUP_TITLE", title)
      putExtra("ACCEPTED", accepted)
      // Action and data differ per room and per answer or ring. Because of this, the two intents
      // for a room never match each other, and intents for different rooms differ even when their
      // hash-based request codes collide.
      action =
        if (accepted) "com.raltefen.call.ANSWER"
        else "com.raltefen.call.RING"
      data =
        Uri.Builder()
          .scheme("mfah")
          .authority("incoming-call")
          .appendPath(roomId)
          .appendPath(if (accepted) "answer" else "ring")
          .build()
      // Assigning flags replaces any flags set earlier, leaving only FLAG_ACTIVITY_NEW_TASK.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }

  fun showIncomingCallNotification(
    context: Context,
    roomId: String,
    callerId: String,
    isVideo: Boolean,
    isGroup: Boolean = false,
    title: String = ""
  ) {

    val manager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    createCallChannel(manager)

    val immutableFlags =
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    // Request codes are hash for ring, hash + 1 for decline and hash + 2 for answer, so the three
    // PendingIntents of one room stay separate.
    val pi =
      PendingIntent.getActivity(
        context,
        roomId.hashCode(),
        callIntent(context, roomId, isVideo, isGroup, callerId, title, false),
        immutableFlags
      )

      val answerPi =
        PendingIntent.getActivity(
          context,
          roomId.hashCode() + 2,
          callIntent(context, roomId, isVideo, isGroup, callerId, title, true),
          immutableFlags
        )

      // Decline goes to a broadcast receiver, so declining does not open the call screen.
      val declinePi =
        PendingIntent.getBroadcast(
          context,
          roomId.hashCode() + 1,
          Intent(context, CallActionReceiver::class.java).apply {
            action = ACTION_DECLINE
            data =
              Uri.Builder()
                .scheme("mfah")
                .authority("decline-call")
                .appendPath(roomId)
                .build()
            putExtra("ROOM_ID", roomId)
            putExtra("IS_GROUP", isGroup)
          },
          immutableFlags
        )

    val type =
      if (isGroup) "Group "
      else ""

    // With isGroup true, title "Team" and callerId "u1", the text is "u1 - Team". With a blank
    // title it falls back to "Call from u1".
    val text =
      if (isGroup && title.isNotBlank())
        "$callerId - $title"
      else
        "Call from $callerId"

    val caller =
      Person.Builder()
        .setName(callerId.ifBlank { "MFAH Member" })
        .setImportant(true)
        .build()

    // For a group video call the title reads "Incoming Group Video Call", and for a one-to-one
    // voice call it reads "Incoming Voice Call".
    val notification =
      NotificationCompat.Builder(context, CHANNEL_ID)

        .setSmallIcon(R.drawable.mfah_logo)

        .setContentTitle(
          "Incoming $type${if (isVideo) "Video" else "Voice"} Call"
        )

        .setContentText(text)

        .setPriority(NotificationCompat.PRIORITY_MAX)

        .setCategory(NotificationCompat.CATEGORY_CALL)

        .setVisibility(
          NotificationCompat.VISIBILITY_PUBLIC
        )

        .setOngoing(true)

        .setAutoCancel(false)

        .setTimeoutAfter(RING_TIMEOUT_MS)

        .setContentIntent(pi)

        .setFullScreenIntent(
          pi,
          true
        )

        .setColor(Color.RED)

      .setStyle(
        NotificationCompat.CallStyle.forIncomingCall(
          caller,
          declinePi,
          answerPi
        )
      )

        .build()

    manager.notify(
      notificationId(roomId),
      notification
    )
  }

  fun cancelNotification(
    context: Context,
    roomId: String
  ) {
    val manager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    manager.cancel(notificationId(roomId))
  }

  /**
   * The system keeps a channel's sound, vibration and importance once it is created, so later
   * calls with the same CHANNEL_ID do not change them.
   */
  private fun createCallChannel(
    manager: NotificationManager
  ) {
    // Notification channels exist only from API 26, so older versions skip this step.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    val channel =
      NotificationChannel(
        CHANNEL_ID,
        "MFAH Calls",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description =
          "Incoming call alerts"

        enableLights(true)

        lightColor =
          Color.RED

        enableVibration(true)

        lockscreenVisibility =
          Notification.VISIBILITY_PUBLIC

        setSound(
          RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_RINGTONE
          ),
          AudioAttributes.Builder()
            .setUsage(
              AudioAttributes.USAGE_NOTIFICATION_RINGTONE
            )
            .setContentType(
              AudioAttributes.CONTENT_TYPE_SONIFICATION
            )
            .build()
        )
      }

    manager.createNotificationChannel(channel)
  }
}
