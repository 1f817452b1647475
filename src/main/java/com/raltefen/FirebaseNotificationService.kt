/*
 * Turns each incoming push into one outcome: cancelling or showing an incoming call, handing off
 * to the phone push router, or posting a general alert that opens an article or the news room.
 * Title and body come from the notification payload first, then from data keys, then from fixed
 * fallbacks. Call pushes read and update the shared call state to decide whether a second call may
 * wait. A new token is saved and, outside one package, triggers a registration worker.
 */
package com.raltefen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FirebaseNotificationService : FirebaseMessagingService() {

    // A channel's sound is fixed once created, so each bell gets its own channel.
    private val channelId get() = "mfah_push_channel_bell" + MFAHChromeBell.style(this)

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: "MFAH"
        val body = remoteMessage.notification?.body ?: remoteMessage.data["body"] ?: "You have a new MFAH update."
        val isBreaking = remoteMessage.data["isBreaking"] == "true"

        // ── Incoming call push handler ───────────────────────────────────────
        val callRoomId = remoteMessage.data["callRoomId"]
        // Any push carrying a callRoomId ends in this branch and never reaches the router or
        // general alerts.
        if (callRoomId != null) {
            // A cancel clears that room's waiting slot before removing its notification.
            if (remoteMessage.data["callCancel"] == "true") {
                MFAHCallState.clearWaiting(callRoomId)
                CallNotificationHelper.cancelNotification(this, callRoomId)
                return
            }
            val snap = MFAHCallState.snapshot()
            // Slots are checked only when a different room is active and this room is not the held
            // one, so a repeated push for the active or held room skips the check.
            if (snap.activeRoomId != null && snap.activeRoomId != callRoomId && snap.heldRoomId != callRoomId) {
                if (!MFAHCallState.registerWaiting(callRoomId)) {
                    Log.i("MFAHCalls", "Incoming push blocked: call slots occupied")
                    return
                }
            }
            // The caller label falls back to callerId, then to "Unknown", and is passed in as
            // callerId.
            val callerName = remoteMessage.data["callerName"] ?: remoteMessage.data["callerId"] ?: "Unknown"
            val isVideo = remoteMessage.data["isVideo"] == "true"
            val isGroup = remoteMessage.data["isGroup"] == "true"
            val groupTitle = remoteMessage.data["groupTitle"] ?: ""

            CallNotificationHelper.showIncomingCallNotification(
                context = this,
                roomId = callRoomId,
                callerId = callerName,
                isVideo = isVideo,
                isGroup = isGroup,
                title = groupTitle
            )
            return
        }

        // A true result means the router consumed the push and nothing more is posted here.
        if (MFAHPhonePushRouter.handle(this, remoteMessage.data, title, body)) {
            return
        }

        // Breaking news replaces only the title; the body is kept.
        val finalTitle = if (isBreaking) "MFAH BREAKING NEWS" else title
        showNotification(finalTitle, body, remoteMessage.data)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        IncomingCallWatcher.saveFcmToken(token)
        // The coroutine scope is not retained, so the launch is fire-and-forget.
        CoroutineScope(Dispatchers.IO).launch {
            if (applicationContext.packageName != "com.raltefen.phonestaging") {
                MFAHDeviceRegistrationWorker.schedule(applicationContext)
            }
        }
    }

    private fun showNotification(title: String, body: String, data: Map<String, String> = emptyMap()) {
        // With alerts off, no channel is created and nothing is posted.
        if (!MFAHChromeBell.alerts(this)) return
        createChannel()

        val articleUrl = data["articleUrl"]
        // The data "title" is preferred, so a breaking alert can still pass the article's own
        // title to the web view.
        val articleTitle = data["title"] ?: title

        val intent = if (!articleUrl.isNullOrEmpty()) {
            Intent(this, WebViewActivity::class.java).apply {
                putExtra("url", articleUrl)
                putExtra("title", articleTitle)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        } else {
            Intent(this, NewsNetworkRoomActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }

        // A request code taken from the current millis, cut to Int, keeps each alert's
        // PendingIntent separate, so FLAG_UPDATE_CURRENT does not overwrite an earlier alert's
        // extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.mfah_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setColor(0xFFFF0000.toInt())
            .build()

        val manager = getSystemService(NotificationManager::class.java)
        // The id is time-based too, so each alert stacks instead of replacing the last one.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    private fun createChannel() {
        // Channels exist only from API 26; older versions use the builder's priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            channelId,
            "MFAH Push Notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "MFAH app message and update alerts"
            // Re-creating an existing channel id keeps its settings, so this call runs before
            // every alert.
            setSound(MFAHChromeBell.soundUri(this@FirebaseNotificationService), Notification.AUDIO_ATTRIBUTES_DEFAULT)
        }

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }
}
