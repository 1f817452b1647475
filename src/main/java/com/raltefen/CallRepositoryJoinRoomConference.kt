/*
 * Runs as a Firestore transaction that joins a user to an active call without any invitation
 * check. It adds the user to both memberUids and joinedUids, and throws only if the call is
 * missing or not ACTIVE.
 */
package com.raltefen

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction

internal class CallRepositoryJoinRoomConference(
  private val callRef: DocumentReference,
  private val uid: String
) : Transaction.Function<Void?> {
  override fun apply(tx: Transaction): Void? {
    val current = tx.get(callRef)
    if (!current.exists() || current.getString("status") != "ACTIVE") {
      throw IllegalStateException("Call ended before joining")
    }
    val members = (current.get("memberUids") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
    val joined = (current.get("joinedUids") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
    // Already present in both lists, so nothing is written.
    if (members.contains(uid) && joined.contains(uid)) return null
    // distinct() keeps each list free of duplicates. For example, members [a], joined [a] and uid
    // b give [a, b] for both.
    tx.update(
      callRef,
      mapOf(
        "memberUids" to (members + uid).distinct(),
        "joinedUids" to (joined + uid).distinct()
      )
    )
    return null
  }
}
