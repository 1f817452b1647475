/*
 * Hands the lead-host role from the caller to a chosen co-host inside a Firestore transaction. It
 * checks that the caller still leads the room and that the target is an active co-host. It then
 * writes the new host id, name and transfer time to the room document, and any exception thrown
 * aborts the transaction with nothing written.
 */
package com.raltefen

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Transaction

class HostTransferTransaction(
    private val ref: DocumentReference,
    private val seat: DocumentReference,
    private val participant: DocumentReference,
    private val kicked: DocumentReference,
    private val myId: String,
    private val nextId: String,
    private val nextName: String
) : Transaction.Function<Void> {
    @Throws(FirebaseFirestoreException::class)
    override fun apply(tx: Transaction): Void? {
        // Every read comes before the update, as Firestore transactions require.
        val snapshot = tx.get(ref)
        val seatSnapshot = tx.get(seat)
        val participantSnapshot = tx.get(participant)
        val kickedSnapshot = tx.get(kicked)
        // A blank or missing active host falls back to the room's creator.
        val currentHost = snapshot.getString("activeHostId")
            ?.takeIf { it.isNotBlank() } ?: snapshot.getString("creatorId")
        if (!snapshot.exists() || currentHost != myId) {
            throw IllegalStateException("You are no longer the lead host")
        }
        // An active co-host means a participant document exists, no kicked document exists and the
        // seat role is cohost.
        if (!participantSnapshot.exists() || kickedSnapshot.exists() ||
            seatSnapshot.getString("role") != "cohost"
        ) {
            throw IllegalStateException("Choose an active co-host")
        }
        tx.update(
            ref,
            mapOf(
                "activeHostId" to nextId,
                "activeHostName" to nextName,
                "hostTransferredAt" to System.currentTimeMillis()
            )
        )
        return null
    }
}
