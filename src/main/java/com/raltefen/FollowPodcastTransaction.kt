/*
 * Follows a podcast inside a Firestore transaction, writing the follow record and incrementing the
 * podcast's followerCount together. The follow document is read first because Firestore
 * transactions need all reads before writes. Nothing is written when the follow already exists, so
 * repeating a follow never counts twice.
 */
package com.raltefen

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Transaction

internal class FollowPodcastTransaction(
    private val followRef: DocumentReference,
    private val podcastId: String,
    private val podcastRef: DocumentReference
) : Transaction.Function<Void?> {

    override fun apply(transaction: Transaction): Void? {
        val existing = transaction.get(followRef)

        if (!existing.exists()) {
            transaction.set(
                followRef,
                PodcastFollow(
                    podcastId = podcastId,
                    followedAt = System.currentTimeMillis()
                )
            )

            transaction.update(
                podcastRef,
                "followerCount",
                FieldValue.increment(1)
            )
        }

        return null
    }
}
