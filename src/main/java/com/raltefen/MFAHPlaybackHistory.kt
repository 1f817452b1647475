package com.raltefen

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

/**
 * MFAHPlaybackHistory
 *
 * Stores one entry per user per content piece, overwritten on every playback.
 *
 * Supported content types:
 *   "track"
 *   "video"
 *   "episode"
 *   "podcast"
 *
 * Storage:
 *   users/{uid}/playback_history/{type}_{contentId}
 *     → {
 *         historyId: String,
 *         contentId: String,
 *         contentType: String,       // track | video | episode | podcast
 *         title: String,
 *         subtitle: String,
 *         parentId: String,
 *         parentTitle: String,
 *         artworkUrl: String,
 *         sourceUrl: String,
 *         positionMs: Long,
 *         durationMs: Long,
 *         completed: Boolean,
 *         playedAt: Timestamp
 *       }
 */
class MFAHPlaybackHistory(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    companion object {
        const val TYPE_TRACK   = "track"
        const val TYPE_VIDEO   = "video"

        private val SUPPORTED_TYPES = setOf("track", "video", "episode", "podcast")
        private val RESUMABLE_TYPES = setOf("video", "episode", "podcast")
    }

    data class Entry(
        val historyId: String = "",
        val contentId: String = "",
        val contentType: String = "",
        val title: String = "",
        val subtitle: String = "",
        val parentId: String = "",
        val parentTitle: String = "",
        val artworkUrl: String = "",
        val sourceUrl: String = "",
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val completed: Boolean = false,
        val playedAtMillis: Long = 0L
    )

    /**
     * Record a playback event. Does nothing when no user is signed in, the id is
     * blank or contains "/", or the type is not supported.
     */
    suspend fun recordPlayback(
        contentId: String,
        contentType: String,
        title: String,
        subtitle: String = "",
        parentId: String = "",
        parentTitle: String = "",
        artworkUrl: String = "",
        sourceUrl: String = "",
        positionMs: Long = 0L,
        durationMs: Long = 0L,
        completed: Boolean = false
    ) {
        val user = auth.currentUser ?: return
        val id = contentId.trim()
        /**
         * Lowercasing lets "Video" match the lowercase type set.
         */
        val type = contentType.trim().lowercase()
        if (id.isBlank() || type !in SUPPORTED_TYPES) return
        /**
         * A "/" would split the document path into extra segments, so such ids are dropped rather
         * than stored under a different path.
         */
        if (id.contains("/")) return
        /**
         * The type prefix keeps equal ids of different types apart, e.g. "video_42" and
         * "episode_42".
         */
        val historyId = "${type}_$id"
        val data = hashMapOf(
            "historyId" to historyId,
            "contentId" to id,
            "contentType" to type,
            "title" to title.trim(),
            "subtitle" to subtitle.trim(),
            "parentId" to parentId.trim(),
            "parentTitle" to parentTitle.trim(),
            "artworkUrl" to artworkUrl.trim(),
            "sourceUrl" to sourceUrl.trim(),
            "positionMs" to positionMs.coerceAtLeast(0L),
            "durationMs" to durationMs.coerceAtLeast(0L),
            "completed" to completed,
            "playedAt" to Timestamp.now()
        )
        /**
         * set() replaces the whole document, so replaying an item overwrites every field and moves
         * it to the top by playedAt.
         */
        db.collection("users").document(user.uid)
            .collection("playback_history")
            .document(historyId)
            .set(data)
            .await()
    }

    /**
     * Most recent playback history across all content types, newest first.
     */
    suspend fun recent(limit: Long = 50): List<Entry> {
        val user = auth.currentUser ?: return emptyList()
        val snap = db.collection("users").document(user.uid)
            .collection("playback_history")
            .orderBy("playedAt", Query.Direction.DESCENDING)
            .limit(limit.coerceIn(1, 100))
            .get()
            .await()
        return snap.documents.mapNotNull { doc ->
            val data = doc.data ?: return@mapNotNull null
            documentToEntry(data)
        }
    }

    /**
     * Most recent history filtered to a specific content type.
     */
    suspend fun recentByType(type: String, limit: Long = 50): List<Entry> {
        val cleanType = type.trim().lowercase()
        if (cleanType !in SUPPORTED_TYPES) return emptyList()
        // Only the 100 newest entries of any type are read before filtering, so fewer than limit
        // items can come back even when older entries of this type exist.
        return recent(limit = 100).filter { it.contentType == cleanType }.take(limit.coerceIn(1, 100).toInt())
    }

    /**
     * Resumable items: video, episode or podcast entries with a non-zero
     * positionMs that haven't been completed.
     */
    suspend fun resumable(limit: Long = 50): List<Entry> {
        // Like recentByType, this filters within the 100 newest entries only. A track never
        // qualifies, and a positionMs of 0 means there is nothing to resume.
        return recent(limit = 100).filter { it.contentType in RESUMABLE_TYPES && !it.completed && it.positionMs > 0 }.take(limit.coerceIn(1, 100).toInt())
    }

    private fun documentToEntry(data: Map<String, Any?>): Entry {
        val playedAt = data["playedAt"] as? Timestamp
        return Entry(
            historyId     = data["historyId"] as? String ?: "",
            contentId     = data["contentId"] as? String ?: "",
            contentType   = data["contentType"] as? String ?: "",
            title         = data["title"] as? String ?: "",
            subtitle      = data["subtitle"] as? String ?: "",
            parentId      = data["parentId"] as? String ?: "",
            parentTitle   = data["parentTitle"] as? String ?: "",
            artworkUrl    = data["artworkUrl"] as? String ?: "",
            sourceUrl     = data["sourceUrl"] as? String ?: "",
            positionMs    = (data["positionMs"] as? Number)?.toLong() ?: 0L,
            durationMs    = (data["durationMs"] as? Number)?.toLong() ?: 0L,
            completed     = data["completed"] as? Boolean ?: false,
            playedAtMillis = playedAt?.toDate()?.time ?: 0L
        )
    }
}
