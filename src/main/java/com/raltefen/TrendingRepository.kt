/*
 * Streams the trending_videos Firestore collection as a Flow of TrendingVideo lists, pushing each
 * snapshot into a callbackFlow until collection stops.
 */
package com.raltefen

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class TrendingRepository {

    private val db = FirebaseFirestore.getInstance()

    fun observeTrending(): Flow<List<TrendingVideo>> = callbackFlow {

        val listener = db.collection("trending_videos")
            .addSnapshotListener { snapshot, error ->

                if (error != null) {
                    // Errors emit an empty list, and the flow stays open for later snapshots.
                    trySend(emptyList())
                    return@addSnapshotListener
                }

                // Documents with a missing or blank title are dropped, and thumbnailUrl is read
                // from the thumbnail field.
                val data = snapshot?.documents?.mapNotNull { doc ->

                    TrendingVideo(
                        title = doc.getString("title") ?: "",
                        videoUrl = doc.getString("videoUrl") ?: "",
                        thumbnailUrl = doc.getString("thumbnail") ?: ""
                    ).takeIf { it.title.isNotBlank() }

                } ?: emptyList()

                trySend(data)
            }

        // When the collector cancels, the listener is removed, which stops Firestore updates.
        awaitClose { listener.remove() }
    }
}
