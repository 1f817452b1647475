/*
 * Keeps one ongoing foreground notification alive while at least one call room is registered. Each
 * start command adds or updates a room, keyed by ROOM_ID with its video and group flags, or
 * removes one when the action is ACTION_REMOVE. When no rooms remain, the service stops itself.
 * Otherwise it rebuilds the notification under a fixed ID, pointing it at the room that is last in
 * insertion order, and promotes itself to the foreground with the matching service type.
 */
package com.raltefen

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

class CallForegroundService : Service() {

  private data class Room(val id: String, val video: Boolean, val group: Boolean)

  /**
   * Keeps insertion order. Putting an existing id again updates its flags but keeps its place, so
   * last() returns the newest distinct room, not the most recently refreshed one.
   */
  private val rooms = LinkedHashMap<String, Room>()
  companion object {
    const val ACTION_REMOVE = "com.raltefen.action.REMOVE_CALL_ROOM"
    private const val CHANNEL = "mfah_call_active"
    private const val NOTIFICATION_ID = 1002
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or a missing extra yields "", which both branches below treat as "no room".
    val roomId = intent
      ?.getStringExtra("ROOM_ID")
      .orEmpty()

    when (intent?.action) {
      ACTION_REMOVE -> {
        if (roomId.isNotBlank()) rooms.remove(roomId)
        if (rooms.isEmpty()) {
          // stopSelfResult only stops the service if startId is the latest start request, so a
          // newer pending command keeps it running.
          stopSelfResult(startId)
          return START_NOT_STICKY
        }
      }

      else -> if (roomId.isNotBlank()) {
        rooms[roomId] = Room(
          id = roomId,
          video = intent?.getBooleanExtra("IS_VIDEO", false) ?: false,
          group = intent?.getBooleanExtra("IS_GROUP", false) ?: false
        )
      }
    }

    // Catches the case where a non-remove command arrives with a blank room id and no rooms are
    // registered yet.
    if (rooms.isEmpty()) {
      stopSelfResult(startId)
      return START_NOT_STICKY
    }

    val nm = getSystemService(NotificationManager::class.java)

    if (Build.VERSION.SDK_INT >= 26) {
      nm.createNotificationChannel(
        NotificationChannel(
          CHANNEL,
          "MFAH Active Call",
          NotificationManager.IMPORTANCE_LOW
        )
      )
    }

    // With rooms inserted as A then B, the notification opens B. If A is later removed, it still
    // opens B.
    val current = rooms.values.last()
    val openIntent = Intent(this, CallActivity::class.java).apply {
      putExtra("ROOM_ID", current.id)
      putExtra("IS_VIDEO", current.video)
      putExtra("IS_GROUP", current.group)
      putExtra("ACCEPTED", true)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    // The request code is the room id's hash, and FLAG_UPDATE_CURRENT refreshes the extras of an
    // existing PendingIntent for the same room.
    val PI = PendingIntent.getActivity(
      this,
      current.id.hashCode(),
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val notification = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.mfah_logo)
      .setContentTitle(if (rooms.size > 1) "MFAH calls in progress" else "MFAH call in progress")
      .setContentText(if (rooms.size > 1) "${rooms.size} calls registered" else "Tap to return to the call")
      .setOngoing(true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setContentIntent(PI)
      .build()

    try {
      // Microphone is always needed; camera only when any registered call is a video call
      val type = if (Build.VERSION.SDK_INT >= 30) {
        // Below API 30 the type passed is 0, so no microphone or camera type is declared.
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
        if (rooms.values.any { it.video }) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
      } else {
        0
      }

      ServiceCompat.startForeground(
        this,
        NOTIFICATION_ID,
        notification,
        type
      )
    } catch (e: Exception) {
      // stopSelf() without a startId stops the service even if later commands are pending.
      Log.e("MFAHCallService", "Unable to maintain call foreground service", e)
      stopSelf()
    }

    // Not sticky, so the system does not recreate the service with a null intent after killing it.
    return START_NOT_STICKY
  }

}
