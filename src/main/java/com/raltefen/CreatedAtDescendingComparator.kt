/*
 * Sorts Firestore document snapshots with the newest first.
 */
package com.raltefen

import com.google.firebase.firestore.DocumentSnapshot
import java.util.Comparator
import kotlin.comparisons.compareValues

class CreatedAtDescendingComparator : Comparator<DocumentSnapshot> {
    override fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int {
        // The arguments are swapped to reverse the order, and a missing createdAt counts as 0, so
        // those snapshots sort last.
        return compareValues(b.getLong("createdAt") ?: 0L, a.getLong("createdAt") ?: 0L)
    }
}
