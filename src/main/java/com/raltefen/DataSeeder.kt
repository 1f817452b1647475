/*
 * Fills an empty Firestore database with sample content so the app's screens have something to
 * show. seedIfEmpty starts eight independent asynchronous checks, one per collection or query.
 * Each check writes its sample documents only when its read comes back empty. The checks share
 * nothing but the Firestore instance and finish in no fixed order. Playlists are written under
 * fixed ids, and seedPlaylistItems adds their items only after each playlist write succeeds. A
 * non-null user id becomes the owner of the seeded playlists, songs and albums and the recipient
 * of a welcome notification.
 */
package com.raltefen

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore

object DataSeeder {

    /**
     * Returns at once, and every read and write completes later in Firestore callbacks. A null
     * userId still seeds the shared collections, with owner "system", but skips the notification
     * step.
     */
    fun seedIfEmpty(userId: String?) {
        val db = FirebaseFirestore.getInstance()

        // Only a success listener is attached to each read, so a failed read seeds nothing and
        // logs nothing.
        Log.d("MFAH_SEEDER", "Checking if seeding is required...")

        // 1. Seed Global Podcasts (if empty)
        db.collection("podcasts").get().addOnSuccessListener { docs ->
            if (docs.isEmpty) {
                // add() lets Firestore generate each document id, so an empty collection is the
                // only guard against seeding a second time.
                val p1 = mapOf(
                    "title" to "MFAH Morning Show",
                    "description" to "Daily morning inspiration and news.",
                    "buzzsproutUrl" to "https://www.buzzsprout.com/12345",
                    "tubiUrl" to "https://tubitv.com/video/123",
                    "artworkUrl" to "https://i.ibb.co/XzYv2pP/mfah-flagship.png",
                    "createdAt" to System.currentTimeMillis()
                )
                db.collection("podcasts").add(p1)

                // createdAt is one day (86,400,000 ms) earlier than the first podcast, so ordering
                // by createdAt descending lists the morning show first.
                val p2 = mapOf(
                    "title" to "The Global Voice",
                    "description" to "International MFAH discussion.",
                    "buzzsproutUrl" to "https://www.buzzsprout.com/67890",
                    "tubiUrl" to "https://tubitv.com/video/456",
                    "imageUrl" to "https://i.ibb.co/7N8pY8w/mfah-hiphop.png",
                    "createdAt" to System.currentTimeMillis() - 86400000
                )
                // Only this second add has a listener, so the log does not confirm that the first
                // podcast was written.
                db.collection("podcasts").add(p2).addOnSuccessListener {
                    Log.d("MFAH_SEEDER", "Podcasts seeded: 2 items")
                }
            } else {
                Log.d("MFAH_SEEDER", "Podcasts already exist: ${docs.size()} items")
            }
        }

        // 2. Seed Playlists (if empty)
        db.collection("playlists").get().addOnSuccessListener { docs ->
            if (docs.isEmpty) {
                // This fallback owner is shared by both seeded playlists.
                val ownerId = userId ?: "system"
                val pl1 = Playlist(
                    playlistId = "p1",
                    ownerUid = ownerId,
                    title = "Love & Soul",
                    description = "MFAH Curated Love Songs",
                    imageUrl = "https://i.ibb.co/XzYv2pP/love.png",
                    createdAt = System.currentTimeMillis()
                )
                // set() on the fixed id "p1" replaces any document with that id. Its items are
                // seeded only after this write succeeds, so a failed playlist write leaves no
                // items pointing at it.
                db.collection("playlists").document("p1").set(pl1).addOnSuccessListener {
                    // Seed items for p1
                    seedPlaylistItems("p1")
                }

                // This playlist is one hour (3,600,000 ms) older than p1.
                val pl2 = Playlist(
                    playlistId = "p2",
                    ownerUid = ownerId,
                    title = "Revolutionary Beats",
                    description = "Music for the Movement",
                    thumbnailUrl = "https://i.ibb.co/vX1Z3S3/rev.png",
                    createdAt = System.currentTimeMillis() - 3600000
                )
                db.collection("playlists").document("p2").set(pl2).addOnSuccessListener {
                    seedPlaylistItems("p2")
                    // This log follows only p2's write and its item-seeding call, not p1's.
                    Log.d("MFAH_SEEDER", "Playlists seeded: 2 items")
                }
            } else {
                Log.d("MFAH_SEEDER", "Playlists already exist: ${docs.size()} items")
            }
        }

        // 3. Seed Recently Played (if empty)
        db.collection("radio_play_history").get().addOnSuccessListener { docs ->
            if (docs.isEmpty) {
                // A single history entry stamped with the current epoch milliseconds.
                val h1 = mapOf(
                    "title" to "Eternal Love",
                    "artist" to "MFAH Artist",
                    "stationName" to "MFAH Radio",
                    "artworkUrl" to "https://i.ibb.co/XzYv2pP/love.png",
                    "playedAt" to System.currentTimeMillis()
                )
                db.collection("radio_play_history").add(h1).addOnSuccessListener {
                    Log.d("MFAH_SEEDER", "Recently played seeded: 1 item")
                }
            } else {
                Log.d("MFAH_SEEDER", "Recently played history exists: ${docs.size()} items")
            }
        }

        // 4. Seed Trending Items (if empty)
        db.collection("trending").get().addOnSuccessListener { docs ->
            if (docs.isEmpty) {
                // Trending entries store a Firestore Timestamp in updatedAt, while podcasts,
                // playlists and videos store plain epoch milliseconds.
                val pt1 = mapOf(
                    "title" to "Global Anthem",
                    "artist" to "MFAH Collective",
                    "category" to "HIP-HOP",
                    "isLive" to true,
                    "link" to "https://www.youtube.com/watch?v=dQw4w9WgXcQ",
                    "updatedAt" to com.google.firebase.Timestamp.now()
                )
                val pt2 = mapOf(
                    "title" to "Soul Serenade",
                    "artist" to "MFAH Jazz Ensemble",
                    "category" to "R&B",
                    "isLive" to true,
                    "link" to "https://www.youtube.com/watch?v=5qap5aO4i9A",
                    "updatedAt" to com.google.firebase.Timestamp.now()
                )
                val pt3 = mapOf(
                    "title" to "Mountain High",
                    "artist" to "Country Voices",
                    "category" to "COUNTRY",
                    "isLive" to true,
                    "link" to "https://www.youtube.com/watch?v=1vrEljMfXYo",
                    "updatedAt" to com.google.firebase.Timestamp.now()
                )
                listOf(pt1, pt2, pt3).forEach { db.collection("trending").add(it) }
                // This log runs right after the three adds are issued, before any of them has
                // completed or failed.
                Log.d("MFAH_SEEDER", "Trending/Genres seeded: 3 items")
            } else {
                // The count covers every trending document, including any written outside this
                // seeder.
                Log.d("MFAH_SEEDER", "Trending exists: ${docs.size()} items")
            }
        }

        // 5. Seed Songs (if empty)
        db.collection("songs").get().addOnSuccessListener { docs ->
            if (docs.isEmpty) {
                // ownerUid falls back to "system" when userId is null, the same rule the playlists
                // use.
                val s1 = mapOf(
                    "title" to "Faithful Journey",
                    "artist" to "MFAH Choir",
                    "imageUrl" to "https://i.ibb.co/3pZ0xY4/mfah_news.png",
                    "ownerUid" to (userId ?: "system")
                )
                db.collection("songs").add(s1).addOnSuccessListener {
                    Log.d("MFAH_SEEDER", "Songs seeded: 1 item")
                }
            } else {
                Log.d("MFAH_SEEDER", "Songs already exist: ${docs.size()} items")
            }
        }

        // 6. Seed Albums (if empty)
        db.collection("albums").get().addOnSuccessListener { docs ->
            if (docs.isEmpty) {
                // Uses the same owner fallback as songs and playlists.
                val a1 = mapOf(
                    "title" to "The Great Awakening",
                    "artist" to "MFAH Network",
                    "imageUrl" to "https://i.ibb.co/Qf9Z2yL/mfah-rb.png",
                    "ownerUid" to (userId ?: "system")
                )
                db.collection("albums").add(a1).addOnSuccessListener {
                    Log.d("MFAH_SEEDER", "Albums seeded: 1 item")
                }
            } else {
                Log.d("MFAH_SEEDER", "Albums already exist: ${docs.size()} items")
            }
        }

        // 7. Seed Videos (if empty)
        db.collection("videos").get().addOnSuccessListener { docs ->
            if (docs.isEmpty) {
                // A single video document, written only when the videos collection is empty.
                val v1 = mapOf(
                    "title" to "MFAH Network Live Stream",
                    "description" to "Experience the global broadcast.",
                    "videoUrl" to "https://www.youtube.com/watch?v=dQw4w9WgXcQ",
                    "imageUrl" to "https://i.ibb.co/XzYv2pP/mfah-flagship.png",
                    "createdAt" to System.currentTimeMillis()
                )
                db.collection("videos").add(v1).addOnSuccessListener {
                    Log.d("MFAH_SEEDER", "Videos seeded: 1 item")
                }
            } else {
                Log.d("MFAH_SEEDER", "Videos already exist: ${docs.size()} items")
            }
        }

        // 8. Seed Notifications (if empty)
        if (userId != null) {
            // The query is filtered to this recipient, so any signed-in user who has no
            // notifications gets a welcome, even when every global collection is already seeded.
            db.collection("notifications")
                .whereEqualTo("recipientId", userId)
                .get()
                .addOnSuccessListener { docs ->
                    if (docs.isEmpty) {
                        // This notification uses a Timestamp for createdAt, unlike the millisecond
                        // numbers used for podcasts and videos.
                        val n1 = mapOf(
                            "recipientId" to userId,
                            "title" to "Welcome to MFAH",
                            "message" to "Enjoy your premium music and community access.",
                            "createdAt" to com.google.firebase.Timestamp.now()
                        )
                        db.collection("notifications").add(n1).addOnSuccessListener {
                            Log.d("MFAH_SEEDER", "Notifications seeded for user: $userId")
                        }
                    }
                }
        }
    }

    /**
     * Called once per seeded playlist, so both playlists get the same two titles, each tagged with
     * its own playlistId.
     */
    private fun seedPlaylistItems(playlistId: String) {
        val db = FirebaseFirestore.getInstance()
        // The second item's addedAt is 1,000 ms after the first, so ordering by addedAt keeps
        // "Unity Song" ahead of "Freedom Beat".
        val items = listOf(
            mapOf(
                "playlistId" to playlistId,
                "title" to "Unity Song",
                "subtitle" to "MFAH Artists",
                "imageUrl" to "https://i.ibb.co/XzYv2pP/mfah-flagship.png",
                "addedAt" to System.currentTimeMillis()
            ),
            mapOf(
                "playlistId" to playlistId,
                "title" to "Freedom Beat",
                "subtitle" to "Global Voice",
                "imageUrl" to "https://i.ibb.co/7N8pY8w/mfah-hiphop.png",
                "addedAt" to System.currentTimeMillis() + 1000
            )
        )
        // These adds have no listeners, so a failed item write goes unlogged.
        items.forEach { db.collection("playlist_items").add(it) }
    }
}
