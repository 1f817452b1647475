/*
 * Resolves one friend invitation inside a single Firestore transaction that checks the request is
 * still pending and addressed from the sender to the signed-in user. On accept, it writes matching
 * entries into both users' friends subcollections. Either way it sets the request status to
 * ACCEPTED or DECLINED. A missing sign-in or bad arguments throw at once instead of producing a
 * failed Task.
 */
package com.raltefen

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

/** Turns an invitation into a two-sided Firestore friendship atomically. */
object MFAHFriendRequestActions {
    fun respond(requestId: String, senderUid: String, accept: Boolean): Task<Unit> = FirebaseAuth.getInstance().currentUser?.uid?.let { currentUid ->
        require(requestId.isNotBlank() && senderUid.isNotBlank() && senderUid != currentUid)
        val db = FirebaseFirestore.getInstance()
        val requestRef = db.collection("friendRequests").document(requestId)
        val myFriend = db.collection("users").document(currentUid).collection("friends").document(senderUid)
        val senderFriend = db.collection("users").document(senderUid).collection("friends").document(currentUid)
        db.runTransaction { tx ->
            val request = tx.get(requestRef)
            check(request.exists() && request.getString("toUserId") == currentUid && request.getString("fromUserId") == senderUid) { "Invitation is not addressed to this account" }
            // Compared case-insensitively, so "pending" also passes.
            check(request.getString("status").equals("PENDING", true)) { "Invitation was already handled" }
            if (accept) {
                // This read must stay before the sets below, because Firestore transactions
                // require all reads to happen before any writes.
                val me = tx.get(db.collection("users").document(currentUid)).getString("displayName").orEmpty()
                val sender = request.getString("fromUserName").orEmpty()
                // Merge keeps any other fields already present on an existing friend entry.
                tx.set(myFriend, mapOf("uid" to senderUid, "displayName" to sender), SetOptions.merge())
                tx.set(senderFriend, mapOf("uid" to currentUid, "displayName" to me), SetOptions.merge())
            }
            tx.update(requestRef, "status", if (accept) "ACCEPTED" else "DECLINED")
            Unit
        }.continueWith { if (it.isSuccessful) Unit else throw it.exception ?: IllegalStateException("Request update failed") }
    } ?: throw IllegalStateException("Sign in to respond to friend requests")
}
