// Stand-in for Firebase Cloud Messaging, whose token and delivery need Google's servers: the device's
// registration token is made once per installation and kept in the app's preferences, and messages reach the
// app's FirebaseMessagingService from whoever delivers them (on this machine, the tests).
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage private constructor(val data: Map<String, String>, val notification: Notification?) {
    class Notification(val title: String?, val body: String?)

    class Builder(private val to: String) {
        private val data = HashMap<String, String>()
        fun setData(values: Map<String, String>) = apply { data.clear(); data.putAll(values) }
        fun build() = RemoteMessage(data.toMap(), null)
    }
}
