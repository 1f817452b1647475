/*
 * Marks the signed-in user online or offline in their users document; startTracking and
 * stopTracking just pass true or false to setOnline.
 */
package com.raltefen

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

/**
 * Writes the signed-in user's online flag and last-seen time to their
 * user document.
 */
object PresenceManager {
    fun setOnline(isOnline: Boolean) {
        // With no signed-in user, the call returns without writing anything.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // Merging keeps the document's other fields.
        FirebaseFirestore.getInstance()
            .collection("users")
            .document(uid)
            .set(
                hashMapOf(
                    "online" to isOnline,
                    "lastSeen" to System.currentTimeMillis()
                ),
                SetOptions.merge()
            )
    }

    fun startTracking() { setOnline(true) }
    fun stopTracking() { setOnline(false) }
}
