/*
 * Keeps Firestore incoming-call listeners attached only while the app process is in the foreground
 * and a user is signed in. install stores the application context and registers the object with
 * the process lifecycle. onStart adds a Firebase auth listener; each time it fires, it removes the
 * previous call listeners and, for a signed-in user, saves the messaging token and subscribes
 * again. onStop removes both kinds of listener. Each call is filtered by room, checked against
 * MFAHCallState for a free slot and shown as a notification; a call queued as waiting expires
 * after 50 seconds.
 */
package com.raltefen

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.messaging.FirebaseMessaging

/**
 * App-wide incoming-call wiring.
 *
 * install() registers with ProcessLifecycleOwner. On every foreground it (re)attaches the
 * Firestore incoming-call listeners; on background it detaches them.
 *
 * FCM tokens are persisted to users/{uid}.fcmToken.
 */
object IncomingCallWatcher : DefaultLifecycleObserver {

    /**
     * Set by install; onIncoming reads it, so install must run first or lateinit access throws.
     */
    private lateinit var appContext: Context
    /**
     * Holds only the registrations from the latest listenForIncomingCalls call; stopCalls removes
     * them and resets the list.
     */
    private var callListeners: List<ListenerRegistration> = emptyList()
    private var authListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Room IDs already processed in the current listening session; clearing it in stopCalls lets
     * the same room be processed again after a restart or a user change.
     */
    private val handled = LinkedHashSet<String>()

    /** Registers this watcher with the process lifecycle. */
    fun install(context: Context) {
        appContext = context.applicationContext
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        // On every sign-in, save the device token and listen for incoming calls.
        val auth = FirebaseAuth.getInstance()
        // Firebase invokes an auth listener once on registration and again on every sign-in or
        // sign-out, so stopping first never leaves an old user's listeners attached.
        authListener = FirebaseAuth.AuthStateListener { fa ->
            stopCalls()
            if (fa.currentUser != null) {
                saveFcmToken()
                callListeners = CallRepository().listenForIncomingCalls { call ->
                    onIncoming(call)
                }
            }
        }.also { auth.addAuthStateListener(it) }
    }

    /**
     * Runs when the whole process goes to the background, not when a single activity stops.
     */
    override fun onStop(owner: LifecycleOwner) {
        authListener?.let { FirebaseAuth.getInstance().removeAuthStateListener(it) }
        authListener = null
        stopCalls()
    }

    private fun stopCalls() {
        callListeners.forEach { it.remove() }
        callListeners = emptyList()
        handled.clear()
    }

    private fun onIncoming(call: CallRepository.IncomingCall) {
        // add returns false for a room ID already in the set, so repeated snapshot events for one
        // call are ignored.
        if (!handled.add(call.roomId)) return  // each room is handled only once

        val state = MFAHCallState.snapshot()
        // The call is checked only when a different room is active; with no active call, or a
        // repeat event for the active room, it goes straight to the notification.
        if (state.activeRoomId != null && state.activeRoomId != call.roomId) {
            // A false return means no waiting slot is free; group calls and one-to-one calls are
            // declined through different repository methods.
            if (!MFAHCallState.registerWaiting(call.roomId)) {
                Log.i("IncomingCallWatcher", "Additional incoming call rejected while call slots are occupied")
                // No free call slot: decline the extra call.
                if (call.isGroup) CallRepository().declineGroupCall(call.roomId)
                else CallRepository().updateCallStatus(call.roomId, "DECLINED")
                return
            }
            Log.i("IncomingCallWatcher", "Incoming call registered as waiting")
        }

        CallNotificationHelper.showIncomingCallNotification(
            context = appContext,
            roomId = call.roomId,
            callerId = call.callerName,
            isVideo = call.isVideo,
            isGroup = call.isGroup,
            title = call.title
        )

        val waitingRoom = call.roomId
        // Only a call that registerWaiting recorded as the waiting room gets the timer. For
        // example, if B rings during A and is still waiting after 50,000 ms, its waiting state and
        // notification are cleared; if B was answered or cleared earlier, the recheck fails and
        // nothing happens.
        if (MFAHCallState.snapshot().waitingRoomId == waitingRoom) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (MFAHCallState.snapshot().waitingRoomId == waitingRoom) {
                    MFAHCallState.clearWaiting(waitingRoom)
                    CallNotificationHelper.cancelNotification(appContext, waitingRoom)
                    Log.i("IncomingCallWatcher", "Expired waiting-call registration cleared")
                }
            }, 50_000L)
        }
    }

    /** Persist this device's FCM token to users/{uid}.fcmToken. */
    fun saveFcmToken(token: String? = null) {
        // Without a signed-in user nothing is written.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val write = { t: String ->
            FirebaseFirestore.getInstance().collection("users").document(uid)
                .update("fcmToken", t)
                .addOnFailureListener {
                    Log.w("IncomingCallWatcher", "fcmToken save failed: ${it.message}")
                }
        }
        // With no token passed in, the current token is fetched asynchronously and written once it
        // arrives.
        if (token != null) write(token)
        else FirebaseMessaging.getInstance().token.addOnSuccessListener { write(it) }
    }

    private const val TAG = "IncomingCallWatcher"
}
