/*
 * Runs a visible foreground service that sends the device's location to a set of circles while
 * sharing is on, and turns sharing off on the server when the user stops it. Requests from start,
 * pauseGroup and the notification's stop button arrive at onStartCommand, which validates them and
 * adds or removes circle ids. The fused location callback then allows at most one publish round
 * per minute, sending the fix to each circle still in the set. The main thread and an IO coroutine
 * scope share `groups`, `expirations` and the `publishing`, `listening`, `shuttingDown` and
 * `foreground` flags. When the set empties, the service stops; stopAndRevoke also asks the server
 * to disable sharing for each circle first.
 */
package com.raltefen

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

class MyCirclesLocationService : Service() {

    companion object {
        private const val TAG = "MFAHCircles"
        private const val CHANNEL = "mfah_circles_sharing"
        private const val NOTIFICATION_ID = 6813
        private const val ACTION_ADD = "com.raltefen.circles.ADD"
        private const val ACTION_REMOVE = "com.raltefen.circles.REMOVE"
        private const val ACTION_STOP_ALL = "com.raltefen.circles.STOP_ALL"
        private const val GROUP_ID = "groupId"
        private const val ACCOUNT_UID = "accountUid"
        private const val EXPIRES_AT = "expiresAtMillis"
        /**
         * Used both as the requested location interval and as the minimum gap between publish
         * rounds.
         */
        private const val INTERVAL_MS = 60_000L

        /**
         * onStartCommand accepts the id only if it is 36 hex-or-dash characters and the uid is the
         * signed-in user's. An expiresAtMillis of zero or less means the circle never expires.
         */
        fun start(context: Context, groupId: String, accountUid: String, expiresAtMillis: Long) {
            val i = Intent(context, MyCirclesLocationService::class.java)
                .setAction(ACTION_ADD)
                .putExtra(GROUP_ID, groupId)
                .putExtra(ACCOUNT_UID, accountUid)
                .putExtra(EXPIRES_AT, expiresAtMillis)
            // A plain start: the service goes foreground itself once it accepts the request, so a
            // refused request may stop it without startForeground (the caller is on screen).
            context.startService(i)
        }

        /**
         * Removes the circle only on this device; unlike stopAndRevoke, it sends no "sharing" call
         * to the server.
         */
        fun pauseGroup(context: Context, groupId: String) {
            context.startService(Intent(context, MyCirclesLocationService::class.java)
                .setAction(ACTION_REMOVE)
                .putExtra(GROUP_ID, groupId))
        }
    }

    private val fused: FusedLocationProviderClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val api = MyCirclesRepository()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Concurrent collections because the main thread and the IO publish or revoke coroutines both
     * read and change them.
     */
    private val groups = CopyOnWriteArraySet<String>()
    /**
     * Holds only timed circles, keyed by circle id, with wall-clock expiry times; a circle missing
     * here never expires.
     */
    private val expirations = ConcurrentHashMap<String, Long>()
    private val expiryHandler = Handler(Looper.getMainLooper())
    /**
     * Set on the main thread and cleared in the coroutine's finally block, so a new round cannot
     * start while one is still sending.
     */
    @Volatile private var publishing = false
    private var lastPublish = 0L
    private var listening = false
    /**
     * Once set, it is never reset in this instance; it blocks publishing, notification refreshes
     * and a second revoke.
     */
    private var shuttingDown = false
    private var accountUid: String? = null
    private var foreground = false

    /**
     * Reposts itself every 10 s while any circle remains; each accepted ADD restarts the
     * countdown.
     */
    private val expiryWatcher = object : Runnable {
        override fun run() {
            expireTimedGroups()
            if (!shuttingDown && groups.isNotEmpty()) expiryHandler.postDelayed(this, 10_000)
        }
    }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val fix = result.lastLocation ?: return
            val activeGroups = groups.isNotEmpty()
            // Example: a fix with 3,000 m accuracy is dropped here and does not reset the
            // one-minute throttle.
            if (!activeGroups || shuttingDown || !freshAndUsable(fix)) return
            expireTimedGroups()
            // A sign-out or account switch clears sharing locally without any server call.
            if (!accountMatches()) { cancelEverything(); return }
            val now = SystemClock.elapsedRealtime()
            // Uses elapsedRealtime, which ignores wall-clock changes. Example: after a publish at
            // 100,000 ms, a fix at 140,000 ms is skipped (40,000 < 60,000) and one at 161,000 ms
            // publishes.
            if (publishing || now - lastPublish < INTERVAL_MS) return
            publishing = true
            lastPublish = now
            // Snapshot for iteration; each id is checked again inside the loop because the set can
            // change during the network calls.
            val ids = groups.toList()
            scope.launch {
                try {
                    for (id in ids) {
                        // Stop publishing altogether once sharing ends or the account changes
                        if (shuttingDown || id !in groups || !accountMatches()) break
                        val expiry = expirations[id] ?: 0L
                        if (expiry > 0 && System.currentTimeMillis() >= expiry) {
                            groups.remove(id); expirations.remove(id); continue
                        }
                        try {
                            api.call("publish", mapOf(
                                "circleId" to id,
                                "lat" to fix.latitude,
                                "lng" to fix.longitude,
                                "accuracy" to fix.accuracy.toDouble()
                            ))
                        } catch (ex: Exception) {
                            val m = ex.message.orEmpty()
                            // These server refusals remove the circle for good on this device; any
                            // other error keeps it for the next round.
                            if (m.contains("SHARING_OFF") || m.contains("NOT_A_MEMBER") || m.contains("CIRCLE_UNAVAILABLE")) {
                                groups.remove(id); expirations.remove(id)
                            } else {
                                Log.w(TAG, "Background publication temporarily unavailable: ${ex::class.java.simpleName}")
                            }
                        }
                    }
                } finally {
                    publishing = false
                    // Always clears the flag so later fixes can publish; stops the service when no
                    // circle is left, otherwise refreshes the circle count.
                    if (groups.isEmpty() && !shuttingDown) cancelEverything() else if (!shuttingDown) updateNotification()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Low importance keeps the ongoing sharing notice silent.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "MFAH My Circles location sharing", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shows whenever you are sharing location with your circles"
            }
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_ADD -> {
                val id = intent.getStringExtra(GROUP_ID).orEmpty()
                val uid = intent.getStringExtra(ACCOUNT_UID).orEmpty()
                // Rejects a bad id, a blank uid, a uid other than the signed-in user's, a second
                // account (the first accepted ADD fixes accountUid), or missing location
                // permission.
                if (!Regex("[a-fA-F0-9-]{36}").matches(id) || uid.isBlank() || FirebaseAuth.getInstance().currentUser?.uid != uid || (accountUid != null && accountUid != uid) || !hasLocation()) {
                    // A refused request stops the service only when nothing is being shared, so
                    // existing sharing continues.
                    if (groups.isEmpty()) stopSelf(); return START_NOT_STICKY
                }
                val expiry = intent.getLongExtra(EXPIRES_AT, 0L)
                // An expiry that has already passed is refused the same way.
                if (expiry > 0 && expiry <= System.currentTimeMillis()) { if (groups.isEmpty()) stopSelf(); return START_NOT_STICKY }
                accountUid = uid; groups.add(id)
                if (expiry > 0) expirations[id] = expiry else expirations.remove(id)
                // Removing before posting keeps at most one pending watcher.
                expiryHandler.removeCallbacks(expiryWatcher)
                expiryHandler.postDelayed(expiryWatcher, 10_000)
                try {
                    // startForeground runs once; later ADDs only refresh the count. From API 29,
                    // the location type is passed explicitly.
                    if (!foreground) {
                        val notice = notification()
                    if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
                    else startForeground(NOTIFICATION_ID, notice)
                        foreground = true
                    } else updateNotification()
                    beginLocationUpdates()
                } catch (e: SecurityException) {
                    Log.w(TAG, "Unable to start consented location service: SecurityException")
                    stopAndRevoke()
                } catch (e: IllegalStateException) {
                    Log.w(TAG, "Unable to start location foreground service")
                    stopAndRevoke()
                }
            }
            ACTION_REMOVE -> {
                val id = intent.getStringExtra(GROUP_ID).orEmpty()
                groups.remove(id)
                expirations.remove(id)
                if (groups.isEmpty()) cancelEverything() else updateNotification()
            }
            ACTION_STOP_ALL -> stopAndRevoke()
            else -> if (groups.isEmpty()) stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Runs on the main thread, from the watcher and the location callback. Removing entries while
     * iterating is allowed on ConcurrentHashMap.
     */
    private fun expireTimedGroups() {
        val now = System.currentTimeMillis()
        expirations.forEach { (id, expiry) -> if (expiry > 0 && expiry <= now) { groups.remove(id); expirations.remove(id) } }
        // Does nothing to the service before it has gone foreground.
        if (groups.isEmpty() && foreground && !shuttingDown) cancelEverything()
        else if (foreground && !shuttingDown) updateNotification()
    }

    /**
     * Either fine or coarse permission is enough.
     */
    private fun hasLocation() = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * False when no account is set yet or the user is signed out.
     */
    private fun accountMatches(): Boolean = accountUid != null && FirebaseAuth.getInstance().currentUser?.uid == accountUid

    /**
     * Example: a fix 90 s old with 35 m accuracy passes, while one 150 s old or with 2,500 m
     * accuracy fails; abs also rejects timestamps more than 2 minutes ahead.
     */
    private fun freshAndUsable(fix: Location): Boolean {
        val now = System.currentTimeMillis()
        return fix.latitude in -90.0..90.0 && fix.longitude in -180.0..180.0 && fix.hasAccuracy() &&
            fix.accuracy in 0f..2_000f && kotlin.math.abs(now - fix.time) <= 120_000L
    }

    /**
     * Permission is checked by hasLocation on ADD, and a SecurityException is caught below.
     */
    @SuppressLint("MissingPermission")
    private fun beginLocationUpdates() {
        // Prevents registering the same callback twice when further circles are added.
        if (listening) return
        // High accuracy about every 60 s, never faster than 25 s, and batched by at most 60 s.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS)
            .setMinUpdateIntervalMillis(25_000L)
            .setMaxUpdateDelayMillis(INTERVAL_MS)
            .build()
        try {
            // Results arrive on the main looper, so the callback shares a thread with the expiry
            // handler and onStartCommand. The failure listener fires later, after listening is
            // already true.
            fused.requestLocationUpdates(request, callback, mainLooper)
                .addOnFailureListener {
                    Log.w(TAG, "Background GPS registration failed")
                    stopAndRevoke()
                }
            listening = true
        } catch (e: SecurityException) {
            Log.w(TAG, "Location permission revoked; background updates stopped")
            stopAndRevoke()
        }
    }

    /**
     * Tapping opens the circles screen, and the action button sends STOP_ALL back to this service;
     * request codes 0 and 1 keep the two PendingIntents distinct.
     */
    private fun notification(): Notification {
        val open = Intent(this, MyCirclesActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getService(this, 1, Intent(this, MyCirclesLocationService::class.java).setAction(ACTION_STOP_ALL), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("MFAH My Circles — location ON")
            .setContentText("Sharing with ${groups.size} circle(s). Tap to manage; STOP turns all OFF.")
            .setContentIntent(pending)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "STOP SHARING", stop)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun updateNotification() { if (foreground && !shuttingDown && groups.isNotEmpty()) getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification()) }

    /**
     * Clears local state first so the callback and watcher stop at once, then tells the server
     * about each circle in the background. The service stays alive until that work ends with
     * stopSelf.
     */
    private fun stopAndRevoke() {
        if (shuttingDown) return
        shuttingDown = true
        if (listening) { fused.removeLocationUpdates(callback); listening = false }
        val ids = groups.toList()
        groups.clear(); expirations.clear(); expiryHandler.removeCallbacks(expiryWatcher)
        scope.launch {
            val failed = mutableListOf<String>()
            for (id in ids) {
                // Up to three attempts per circle, with a growing pause between them
                var done = false
                var attempt = 0
                // Attempts stop early if the account changes, and that circle counts as failed.
                // Pauses are 1.5 s after the first failure and 3 s after the second, with none
                // after the third.
                while (!done && attempt < 3 && accountMatches()) {
                    try { api.call("sharing", mapOf("circleId" to id, "enabled" to false)); done = true }
                    catch (e: Exception) { if (attempt < 2) delay(1_500L * (attempt + 1)) }
                    attempt++
                }
                if (!done) failed += id
            }
            if (failed.isNotEmpty()) {
                Log.w(TAG, "Stop sharing request could not be confirmed for ${failed.size} circle(s)")
                // Uses a separate id so this error notice stays after the foreground notice is
                // removed.
                getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID + 1,
                    NotificationCompat.Builder(this@MyCirclesLocationService, CHANNEL)
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentTitle("My Circles — finish switching OFF")
                        .setContentText("Open My Circles and turn OFF again. Network confirmation is pending.")
                        .setContentIntent(PendingIntent.getActivity(this@MyCirclesLocationService, 0, Intent(this@MyCirclesLocationService, MyCirclesActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                        .setAutoCancel(true)
                        .build())
            }
            stopSelf()
        }
    }

    /**
     * Local stop only: no server call is made, unlike stopAndRevoke.
     */
    private fun cancelEverything() {
        groups.clear(); expirations.clear(); expiryHandler.removeCallbacks(expiryWatcher)
        if (listening) { fused.removeLocationUpdates(callback); listening = false }
        stopSelf()
    }

    override fun onDestroy() {
        groups.clear()
        expirations.clear()
        expiryHandler.removeCallbacks(expiryWatcher)
        if (listening) { fused.removeLocationUpdates(callback); listening = false }
        // Cancelling the scope ends any publish or revoke round still running.
        scope.coroutineContext[Job]?.cancel()
        super.onDestroy()
    }
    /**
     * Started only; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
