/*
 * Sends and receives call-hold control messages through Firestore, under
 * calls/{roomId}/holdControl. send checks each outgoing message with MFAHCallHoldProtocol.isValid
 * and a positive sequence, then writes it to one document per sender and receiver pair. listen
 * watches the documents addressed to the local user, checks them the same way and passes each one
 * that passes to onMessage. Both sides share only that document, and each new send replaces the
 * previous message for the same pair.
 */
package com.raltefen

import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class MFAHCallHoldTransport(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    data class Message(
        val roomId: String,
        val from: String,
        val to: String,
        val type: String,
        val sequence: Long
    )

    fun send(message: Message, onComplete: (Boolean) -> Unit) {
        val event = MFAHCallHoldProtocol.Event(
            message.roomId,
            message.from,
            message.to,
            message.type
        )
        /**
         * A message that fails validation, or has a sequence of zero or less, reports false at
         * once and writes nothing to Firestore.
         */
        if (!MFAHCallHoldProtocol.isValid(event) ||
            message.sequence <= 0L
        ) {
            onComplete(false)
            return
        }

        val data = hashMapOf<String, Any?>(
            "from" to message.from,
            "to" to message.to,
            "type" to message.type,
            "sequence" to message.sequence,
            "timestamp" to System.currentTimeMillis()
        )
        /**
         * The document ID joins sender and receiver, so from "a" to "b" becomes "a_b", and set
         * overwrites the last message sent in that direction.
         */
        db.collection("calls")
            .document(message.roomId)
            .collection("holdControl")
            .document("${message.from}_${message.to}")
            .set(data)
            .addOnSuccessListener { onComplete(true) }
            .addOnFailureListener { onComplete(false) }
    }

    fun listen(
        roomId: String,
        localUserId: String,
        onMessage: (Message) -> Unit
    ): ListenerRegistration {
        return db.collection("calls")
            .document(roomId)
            .collection("holdControl")
            .whereEqualTo("to", localUserId)
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                for (change in snapshot.documentChanges) {
                    // New documents arrive as ADDED and overwritten ones as MODIFIED, and both are
                    // delivered. The first snapshot also reports documents that already exist as
                    // ADDED.
                    if (change.type == DocumentChange.Type.REMOVED) continue
                    val document = change.document
                    // A document with any field missing or of the wrong type is skipped, not
                    // reported.
                    val from = document.getString("from") ?: continue
                    val to = document.getString("to") ?: continue
                    val type = document.getString("type") ?: continue
                    val sequence = document.getLong("sequence") ?: continue
                    if (to != localUserId) continue
                    val event = MFAHCallHoldProtocol.Event(
                        roomId,
                        from,
                        to,
                        type
                    )
                    if (!MFAHCallHoldProtocol.isValid(event) ||
                        sequence <= 0L
                    ) continue
                    // Sequences are not compared here, so any check for stale or repeated messages
                    // is left to onMessage.
                    onMessage(Message(
                        roomId,
                        from,
                        to,
                        type,
                        sequence
                    ))
                }
            }
    }
}
