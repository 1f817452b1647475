/*
 * Records a user's answer to a stage invitation inside a Firestore transaction. It reads the seat
 * document and rejects the answer unless the invitation is still pending and its id matches. It
 * then writes the status and the role in one update.
 */
package com.raltefen

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Transaction

class StageInvitationResponse(
    private val ref: DocumentReference,
    private val invitationId: String,
    private val accept: Boolean
) : Transaction.Function<Void> {
    @Throws(FirebaseFirestoreException::class)
    override fun apply(tx: Transaction): Void? {
        val snapshot = tx.get(ref)
        if (snapshot.getString("invitationStatus") != "pending" ||
            snapshot.getString("invitationId") != invitationId
        ) {
            throw IllegalStateException("Invitation is no longer active")
        }
        // Either answer leaves the user self-muted and clears any host mute, and declining sets
        // the role to audience.
        tx.update(
            ref,
            mapOf(
                "invitationStatus" to if (accept) "accepted" else "declined",
                "role" to if (accept) "speaker" else "audience",
                "selfMuted" to true,
                "hostMuted" to false,
                "updatedAt" to System.currentTimeMillis()
            )
        )
        return null
    }
}
