/*
 * Runs as a Firestore transaction that admits an invited user into an active call of one
 * conversation. It reads the call document inside the transaction and throws if the call is
 * missing, not ACTIVE, tied to another conversation, or does not list the user in memberUids; the
 * exception aborts the transaction. On success it adds the user to joinedUids and removes them
 * from ringUids.
 */
package com.raltefen

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction

internal class CallRepositoryJoinPrivateGroupCall(
  private val callRef: DocumentReference,
  private val conversationId: String,
  private val uid: String
) : Transaction.Function<Void?> {
  override fun apply(tx: Transaction): Void? {
    val current = tx.get(callRef)
    if (
      !current.exists() ||
      current.getString("status") != "ACTIVE" ||
      current.getString("conversationId") != conversationId
    ) {
      throw IllegalStateException("Call is no longer active")
    }

    // Entries that are not strings are dropped, and a missing field counts as empty, so the user
    // is then treated as not invited.
    val invited = (current.get("memberUids") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
    if (!invited.contains(uid)) {
      throw IllegalStateException("You were not invited to this call")
    }

    val joined = (current.get("joinedUids") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
    val ringing = (current.get("ringUids") as? List<*>)?.filterIsInstance<String>() ?: emptyList()

    // Both arrays are written whole. For example, joined [a], ringing [b, c] and uid b give joined
    // [a, b] and ringing [c].
    tx.update(
      callRef,
      mapOf(
        "joinedUids" to (joined + uid).distinct(),
        "ringUids" to ringing.filterNot { it == uid }
      )
    )

    return null
  }
}
