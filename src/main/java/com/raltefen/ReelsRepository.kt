/*
 * Reads reels from Firestore that are published, public and approved, and marks each with the
 * signed-in user's like, save and follow state. It also writes those three kinds of user state
 * back. getReels decodes each document through ReelDocumentMapper and drops malformed ones, then
 * fetches three per-user subcollections in parallel. toggleLike and toggleFollow run transactions
 * so a marker document and its paired count or mirror document change together, while saveReel
 * only writes.
 */
package com.raltefen

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

class ReelsRepository {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    suspend fun getReels(): List<Reel> {
        val reels = db.collection("reels")
            .orderBy("createdAt")
            .get()
            .await()
            .documents
            .mapNotNull { document ->
                try {
                    // The mapper expects createdAt as epoch milliseconds rather than a Firestore Timestamp.
                    val data = document.data.orEmpty().toMutableMap().apply {
                        (this["createdAt"] as? Timestamp)?.let { this["createdAt"] = it.toDate().time }
                    }
                    ReelDocumentMapper.decode(document.id, data)
                } catch (error: IllegalArgumentException) {
                    // A document the mapper rejects with IllegalArgumentException is logged and
                    // left out rather than failing the whole list; other exception types still
                    // propagate.
                    Log.e("MFAH_REELS", "Skipping malformed reels/${document.id}: ${error.message}", error)
                    null
                }
            }
            .filter { it.isPublished && it.visibility == "public" && it.moderationStatus == MfahModerationStatus.APPROVED }

        // With nobody signed in, reels are returned with their flags exactly as decoded.
        val userId = auth.currentUser?.uid ?: return reels
        // coroutineScope waits for all three fetches; if one throws anything other than
        // FirebaseFirestoreException, the others are cancelled and getReels throws.
        return coroutineScope {
            val likedDeferred = async { fetchUserIds(userId, "likedReels") }
            val savedDeferred = async { fetchUserIds(userId, "savedReels") }
            val followingDeferred = async { fetchUserIds(userId, "following") }

            val liked = likedDeferred.await()
            val saved = savedDeferred.await()
            val following = followingDeferred.await()

            // The sets hold subcollection document ids, so liked and saved are matched against
            // reel.id and following against creatorId.
            reels.map { reel ->
                reel.copy(
                    isLiked = reel.id in liked,
                    isSaved = reel.id in saved,
                    isFollowingCreator = reel.creatorId in following
                )
            }
        }
    }

    /**
     * Returns the document ids under users/{userId}/{collection}. On a Firestore failure it
     * returns an empty set, so the feed still loads with that flag false on every reel.
     */
    private suspend fun fetchUserIds(userId: String, collection: String): Set<String> =
        try {
            db.collection("users").document(userId).collection(collection)
                .get().await().documents.map { it.id }.toSet()
        } catch (error: FirebaseFirestoreException) {
            Log.w("MFAH_REELS", "User state unavailable: $collection", error)
            emptySet()
        }

    suspend fun toggleLike(reelId: String) {
        // error throws IllegalStateException when nobody is signed in.
        val userId = auth.currentUser?.uid ?: error("Sign in required")
        val reelRef = db.collection("reels").document(reelId)
        val likeRef = db.collection("users").document(userId).collection("likedReels").document(reelId)
        db.runTransaction { transaction ->
            val reel = transaction.get(reelRef)
            val like = transaction.get(likeRef)
            // A missing count counts as 0; unliking with a count of 0 gives -1, which
            // coerceAtLeast turns back into 0.
            val likes = reel.getLong("likesCount") ?: 0L
            if (like.exists()) {
                transaction.delete(likeRef)
                transaction.update(reelRef, "likesCount", (likes - 1).coerceAtLeast(0))
            } else {
                transaction.set(likeRef, mapOf("likedAt" to FieldValue.serverTimestamp()))
                transaction.update(reelRef, "likesCount", likes + 1)
            }
        }.await()
    }

    suspend fun toggleFollow(creatorId: String) {
        val userId = auth.currentUser?.uid ?: error("Sign in required")
        // A blank id is rejected with IllegalArgumentException before any document path is built
        // from it.
        require(creatorId.isNotBlank()) { "Creator identity unavailable" }
        val followingRef = db.collection("users").document(userId).collection("following").document(creatorId)
        val followerRef = db.collection("users").document(creatorId).collection("followers").document(userId)
        db.runTransaction { transaction ->
            if (transaction.get(followingRef).exists()) {
                transaction.delete(followingRef)
                transaction.delete(followerRef)
            } else {
                val payload = mapOf("followedAt" to FieldValue.serverTimestamp())
                transaction.set(followingRef, payload)
                transaction.set(followerRef, payload)
            }
        }.await()
    }

    suspend fun saveReel(reelId: String) {
        // Unlike the toggles, a signed-out call returns silently. Repeated saves overwrite
        // savedAt, and nothing here removes a save.
        val userId = auth.currentUser?.uid ?: return
        db.collection("users").document(userId).collection("savedReels").document(reelId)
            .set(mapOf("savedAt" to FieldValue.serverTimestamp())).await()
    }
}
