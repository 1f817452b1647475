/*
 * Unfollows a podcast in a transaction: if the follow record exists, it is deleted and the
 * podcast's followerCount is rewritten one lower.
 */
package com.raltefen

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Transaction
import kotlin.ranges.coerceAtLeast

internal class UnfollowPodcastTransaction(private val followRef: DocumentReference, private val podcastRef: DocumentReference) : Transaction.Function<Void?> {
    override fun apply(transaction: Transaction): Void? {
        val existing = transaction.get(followRef)
        if (existing.exists()) {
            // A missing count reads as 0, and the floor keeps 0 at 0 rather than -1.
            val currentCount = transaction.get(podcastRef).getLong("followerCount") ?: 0L
            transaction.delete(followRef)
            transaction.update(podcastRef, "followerCount", (currentCount - 1).coerceAtLeast(0L))
        }
        return null
    }
}
