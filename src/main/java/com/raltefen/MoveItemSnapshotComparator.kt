/*
 * Orders Firestore snapshots ascending by their long sortOrder field, falling back to addedAt and
 * then to 0.
 */
package com.raltefen

import com.google.firebase.firestore.DocumentSnapshot

import kotlin.comparisons.compareValues

class MoveItemSnapshotComparator<T> : Comparator<DocumentSnapshot> {
    override fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int {
        // For example, a snapshot with sortOrder 5 comes before one that has only addedAt 7.
        val al = a.getLong("sortOrder") ?: a.getLong("addedAt") ?: 0L
        val bl = b.getLong("sortOrder") ?: b.getLong("addedAt") ?: 0L
        return compareValues(al, bl)
    }
}
