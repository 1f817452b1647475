package com.raltefen

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class MFAHUnreadBell(private val badge: TextView, private val bell: View) {
    private val db = FirebaseFirestore.getInstance()
    private val registrations = mutableListOf<ListenerRegistration>()
    private var unreadMessages = 0
    private var pendingInvitations = 0
    private var notificationReady = false
    private var invitationReady = false

    fun observe() {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid ?: return
        registrations += db.collection("notifications").whereEqualTo("recipientId", uid).addSnapshotListener { snap, err ->
            if (err != null) return@addSnapshotListener
            // Only documents whose read field is explicitly false are counted; a missing field is
            // not counted.
            unreadMessages = snap?.documents.orEmpty().count { it.getBoolean("read") == false }
            notificationReady = true; refresh()
        }
        registrations += db.collection("friendRequests").whereEqualTo("toUserId", uid).addSnapshotListener { snap, err ->
            if (err != null) return@addSnapshotListener
            pendingInvitations = snap?.documents.orEmpty().count { (it.getString("status") ?: "").equals("PENDING", ignoreCase = true) }
            invitationReady = true; refresh()
        }
    }

    private fun refresh() {
        // Nothing is shown until both listeners have delivered at least once, so the badge never
        // shows a partial count.
        if (!notificationReady || !invitationReady) return
        val total = unreadMessages + pendingInvitations
        badge.visibility = if (total > 0) View.VISIBLE else View.GONE
        // Totals above 99 are capped, e.g. 97 unread plus 5 pending shows "99+".
        badge.text = if (total > 99) "99+" else total.toString()
        badge.setTextColor(Color.WHITE)
    }

    private fun setColorFilterIfImage(view: View, alert: Boolean) {
        if (view is ImageView) view.setColorFilter(if (alert) Color.RED else Color.WHITE)
    }

    /**
     * Clearing the list makes a second close do nothing.
     */
    fun close() { registrations.forEach { it.remove() }; registrations.clear() }
}
