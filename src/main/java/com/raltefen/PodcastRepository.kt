/*
 * Stores and reads podcasts in Firestore: shows are documents in the podcasts collection, and each
 * show's episodes are an array inside its document, rewritten whole in a transaction on every
 * episode change. Each owner-only write first calls requireOwner, which loads the show through
 * getPodcast and compares its creatorUid with the signed-in uid. Per-user follows and playback
 * progress live in subcollections under users/{uid}. Shared counters such as followerCount and
 * totalPlays change through FieldValue.increment inside transactions. Some reads rethrow failures
 * as IOException; others turn them into empty, false or null results.
 */
package com.raltefen

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class PodcastRepository {

    /**
     * Collection names and the exact strings stored in the status, audienceAgeGroup and accessType
     * fields; validatePodcast accepts only the audience and access values listed here.
     */
    companion object {
        const val COLLECTION_PODCASTS = "podcasts"
        const val COLLECTION_USERS = "users"
        const val COLLECTION_PODCAST_FOLLOWS = "podcastFollows"
        const val COLLECTION_PODCAST_PROGRESS = "podcastProgress"

        const val STATUS_DRAFT = "DRAFT"
        const val STATUS_PUBLISHED = "PUBLISHED"
        const val STATUS_UNPUBLISHED = "UNPUBLISHED"

        const val AUDIENCE_ALL_AGES = "ALL_AGES"
        const val AUDIENCE_13_PLUS = "13_PLUS"
        const val AUDIENCE_18_PLUS = "18_PLUS"

        const val ACCESS_FREE = "FREE"
        const val ACCESS_PAID = "PAID"
        const val ACCESS_HYBRID = "HYBRID"

        /**
         * getPodcastsByIndustry matches the stored industry field by exact equality, so a filter
         * value must match the stored spelling and case.
         */
        val INDUSTRIES = listOf(
            "Business",
            "Finance",
            "Automotive",
            "Technology",
            "Music",
            "Entertainment",
            "Sports",
            "Health & Wellness",
            "Education",
            "News",
            "Travel",
            "Aviation",
            "Entrepreneurship",
            "Comedy",
            "Culture",
            "Other"
        )
    }

    /**
     * auth.currentUser is read anew on each call, so a sign-in or sign-out takes effect on the
     * next method call.
     */
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Returns only shows whose status is PUBLISHED, newest createdAt first. Documents that fail to
     * map are dropped, and each id is taken from the document id rather than from any stored id
     * field. In Firestore, an equality filter on one field plus orderBy on another normally needs
     * a composite index; a missing index shows up as an exception caught below.
     */
    suspend fun getPodcasts(): List<Podcast> {
        return try {
            db.collection(COLLECTION_PODCASTS)
                .whereEqualTo("status", STATUS_PUBLISHED)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .get()
                .await()
                .documents
                .mapNotNull { doc -> doc.toObject(Podcast::class.java)?.copy(id = doc.id) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The log line records the project, query shape and whether a user is signed in, which
            // helps tell a permission failure from a missing index.
            Log.e(
                "MFAH_PODCASTS",
                "PODCAST_QUERY_FAILED project=${db.app.options.projectId} path=$COLLECTION_PODCASTS " +
                        "status=$STATUS_PUBLISHED order=createdAt_DESC authenticated=${auth.currentUser != null}",
                e
            )
            // getFeaturedPodcasts, getTrendingPodcasts and the all-industries branch of
            // getPodcastsByIndustry all call getPodcasts, so they propagate this IOException.
            throw IOException("PODCAST_QUERY_FAILED: ${e.message}", e)
        }
    }

    /**
     * Filters the freshly fetched published list in memory, with the newest featuredAt first; each
     * call runs a new query.
     */
    suspend fun getFeaturedPodcasts(): List<Podcast> {
        return getPodcasts()
            .filter { it.isFeatured }
            .sortedByDescending { it.featuredAt }
    }

    /**
     * Example: A has 10 plays and 5 followers, B has 10 plays and 8 followers, so B comes first;
     * if plays and followers are both equal, the later updatedAt wins.
     */
    suspend fun getTrendingPodcasts(): List<Podcast> {
        return getPodcasts().sortedWith(
            compareByDescending<Podcast> { it.totalPlays }
                .thenByDescending { it.followerCount }
                .thenByDescending { it.updatedAt }
        )
    }

    /**
     * A blank id returns null without any read.
     */
    suspend fun getPodcast(podcastId: String): Podcast? {
        if (podcastId.isBlank()) return null

        return try {
            val doc = db.collection(COLLECTION_PODCASTS)
                .document(podcastId)
                .get()
                .await()

            // A missing document yields null here. Read errors are thrown as IOException, so
            // callers can tell the two apart.
            doc.toObject(Podcast::class.java)?.copy(id = doc.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, a permission denial included, becomes IOException; requireOwner,
            // deletePodcast, addEpisode and followPodcast therefore propagate it.
            throw IOException("PODCAST_READ_FAILED: ${e.message}", e)
        }
    }

    /**
     * "ALL" or "All Industries", in any case, delegates to getPodcasts and can throw IOException.
     * The filtered branch instead returns an empty list on failure and sorts by updatedAt rather
     * than createdAt.
     */
    suspend fun getPodcastsByIndustry(industry: String): List<Podcast> {
        if (industry.equals("ALL", ignoreCase = true) || industry.equals("All Industries", ignoreCase = true)) {
            return getPodcasts()
        }

        return try {
            db.collection(COLLECTION_PODCASTS)
                .whereEqualTo("status", STATUS_PUBLISHED)
                .whereEqualTo("industry", industry)
                .get()
                .await()
                .documents
                .mapNotNull { doc -> doc.toObject(Podcast::class.java)?.copy(id = doc.id) }
                .sortedByDescending { it.updatedAt }
        } catch (e: Exception) {
            // A failed query looks the same as an industry with no shows.
            emptyList()
        }
    }

    /**
     * Returns the creator's shows in every status, drafts and unpublished ones included, newest
     * updatedAt first; a blank uid or a failed query gives an empty list.
     */
    suspend fun getCreatorPodcasts(creatorUid: String): List<Podcast> {
        if (creatorUid.isBlank()) return emptyList()

        return try {
            db.collection(COLLECTION_PODCASTS)
                .whereEqualTo("creatorUid", creatorUid)
                .get()
                .await()
                .documents
                .mapNotNull { doc -> doc.toObject(Podcast::class.java)?.copy(id = doc.id) }
                .sortedByDescending { it.updatedAt }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * A signed-out user gets an empty list.
     */
    suspend fun getMyPodcasts(): List<Podcast> {
        val creatorUid = auth.currentUser?.uid ?: return emptyList()
        return getCreatorPodcasts(creatorUid)
    }

    /**
     * Throws IllegalStateException when signed out and IllegalArgumentException when validation
     * fails. Only id, creatorUid, createdAt and updatedAt are overridden; status, counters and
     * every other field are written as the caller supplied them.
     */
    suspend fun createPodcast(podcast: Podcast): String {
        val creatorUid = auth.currentUser?.uid
            ?: error("Authentication required to create a podcast.")

        validatePodcast(podcast)

        // document() creates a new random id on the client before anything is written, so the id
        // is known in advance and returned afterwards.
        val ref = db.collection(COLLECTION_PODCASTS).document()
        val now = System.currentTimeMillis()

        val safePodcast = podcast.copy(
            id = ref.id,
            creatorUid = creatorUid,
            createdAt = now,
            updatedAt = now
        )

        ref.set(safePodcast).await()
        return ref.id
    }

    /**
     * Order: owner check, validation, then a second read of the stored record, so one update
     * performs two reads of the show before writing.
     */
    suspend fun updatePodcast(podcast: Podcast) {
        require(podcast.id.isNotBlank()) { "Podcast ID is required." }

        requireOwner(podcast.id)
        validatePodcast(podcast)

        val existing = getPodcast(podcast.id)
            ?: throw IllegalArgumentException("Podcast not found.")

        // Server-managed fields are kept from the stored record.
        val safePodcast = podcast.copy(
            creatorUid = existing.creatorUid,
            isFeatured = existing.isFeatured,
            featuredAt = existing.featuredAt,
            trendingScore = existing.trendingScore,
            followerCount = existing.followerCount,
            subscriberCount = existing.subscriberCount,
            totalPlays = existing.totalPlays,
            episodes = existing.episodes,
            episodeCount = existing.episodeCount,
            createdAt = existing.createdAt,
            updatedAt = System.currentTimeMillis()
        )

        // set replaces the whole document. All other unlisted fields come from the
        // caller's object.
        db.collection(COLLECTION_PODCASTS)
            .document(podcast.id)
            .set(safePodcast)
            .await()
    }

    /**
     * Writes status and isPublished together; getPodcasts filters on status alone.
     */
    suspend fun unpublishPodcast(podcastId: String) {
        requireOwner(podcastId)

        db.collection(COLLECTION_PODCASTS)
            .document(podcastId)
            .update(
                mapOf(
                    "status" to STATUS_UNPUBLISHED,
                    "isPublished" to false,
                    "updatedAt" to System.currentTimeMillis()
                )
            )
            .await()
    }

    /**
     * Restores PUBLISHED without running validatePodcast on the stored record.
     */
    suspend fun republishPodcast(podcastId: String) {
        requireOwner(podcastId)

        db.collection(COLLECTION_PODCASTS)
            .document(podcastId)
            .update(
                mapOf(
                    "status" to STATUS_PUBLISHED,
                    "isPublished" to true,
                    "updatedAt" to System.currentTimeMillis()
                )
            )
            .await()
    }

    /**
     * Only the podcast document is deleted; its episodes go with it because they are stored inside
     * it.
     */
    suspend fun deletePodcast(podcastId: String) {
        requireOwner(podcastId)

        val podcast = getPodcast(podcastId)
            ?: throw IllegalArgumentException("Podcast not found.")

        // Example: a PAID show with subscriberCount 3 raises IllegalStateException and nothing is
        // deleted, while a FREE show is deleted whatever its subscriberCount.
        if ((podcast.accessType == ACCESS_PAID || podcast.accessType == ACCESS_HYBRID) && podcast.subscriberCount > 0) {
            error("This show has active subscribers. Resolve subscriber access and billing before permanent deletion.")
        }

        db.collection(COLLECTION_PODCASTS)
            .document(podcastId)
            .delete()
            .await()
    }

    /**
     * The podcast is read first so the new episode inherits the show's creatorUid.
     */
    suspend fun addEpisode(podcastId: String, episode: Episode) {
        requireOwner(podcastId)

        val podcast = getPodcast(podcastId)
            ?: throw IllegalArgumentException("Podcast not found.")

        validateEpisode(episode)

        val now = System.currentTimeMillis()
        // A reference from document() is never written here; it serves only to produce a random id
        // when the caller gave none.
        val episodeId = episode.id.ifBlank { db.collection(COLLECTION_PODCASTS).document().id }

        // publishedAt becomes now only for a published episode with no earlier time: isPublished
        // true with publishedAt 0 gives now, while publishedAt 5000 stays 5000.
        val safeEpisode = episode.copy(
            id = episodeId,
            podcastId = podcastId,
            creatorUid = podcast.creatorUid,
            publishedAt = if (episode.isPublished && episode.publishedAt <= 0L) now else episode.publishedAt,
            createdAt = now,
            updatedAt = now
        )

        // Episodes live as an array inside the podcast document, and the whole list is rewritten
        // inside a transaction from the currently stored list.
        val podcastRef = db.collection(COLLECTION_PODCASTS).document(podcastId)

        // Firestore may re-run this block if the document changes concurrently, so an append made
        // by another writer in the meantime is not lost.
        db.runTransaction { transaction ->
            val current = transaction.get(podcastRef).toObject(Podcast::class.java)
                ?: throw IllegalArgumentException("Podcast not found.")
            // No check is made for an existing entry with the same id, so a supplied id already in
            // the list adds a second entry.
            val updatedEpisodes = current.episodes + safeEpisode
            transaction.update(
                podcastRef,
                mapOf(
                    "episodes" to updatedEpisodes,
                    "episodeCount" to updatedEpisodes.size,
                    "updatedAt" to now
                )
            )
            // The transaction needs a return value; null is returned, and await gives null.
            null
        }.await()
    }

    /**
     * Throws IllegalArgumentException for a blank id, invalid fields, or a show or episode that is
     * missing from the stored document.
     */
    suspend fun updateEpisode(podcastId: String, episode: Episode) {
        requireOwner(podcastId)
        require(episode.id.isNotBlank()) { "Episode ID is required." }
        validateEpisode(episode)

        val podcastRef = db.collection(COLLECTION_PODCASTS).document(podcastId)
        val now = System.currentTimeMillis()
        // The list is rewritten inside a transaction from the currently stored list.
        db.runTransaction { transaction ->
            val podcast = transaction.get(podcastRef).toObject(Podcast::class.java)
                ?: throw IllegalArgumentException("Podcast not found.")
            // Looked up in the list read inside the transaction, not in any earlier copy.
            val existingEpisode = podcast.episodes.find { it.id == episode.id }
                ?: throw IllegalArgumentException("Episode not found.")

            // Identity, creator, playCount, playbackPosition and createdAt come from the stored
            // episode; every other field, including isPublished and publishedAt, comes from the
            // caller.
            val safeEpisode = episode.copy(
                id = existingEpisode.id,
                podcastId = podcastId,
                creatorUid = existingEpisode.creatorUid,
                playbackPosition = existingEpisode.playbackPosition,
                playCount = existingEpisode.playCount,
                createdAt = existingEpisode.createdAt,
                updatedAt = now
            )

            // Replaces in place, so the episode keeps its position in the array.
            val updatedEpisodes = podcast.episodes.map { current ->
                if (current.id == episode.id) safeEpisode else current
            }

            transaction.update(
                podcastRef,
                mapOf(
                    "episodes" to updatedEpisodes,
                    "episodeCount" to updatedEpisodes.size,
                    "updatedAt" to now
                )
            )
            null
        }.await()
    }

    suspend fun publishEpisode(podcastId: String, episodeId: String) {
        setEpisodePublishedState(podcastId, episodeId, published = true)
    }

    suspend fun unpublishEpisode(podcastId: String, episodeId: String) {
        setEpisodePublishedState(podcastId, episodeId, published = false)
    }

    /**
     * Shared by publishEpisode and unpublishEpisode; episodeCount is not written because the list
     * length does not change.
     */
    private suspend fun setEpisodePublishedState(podcastId: String, episodeId: String, published: Boolean) {
        requireOwner(podcastId)

        val podcastRef = db.collection(COLLECTION_PODCASTS).document(podcastId)
        val now = System.currentTimeMillis()
        db.runTransaction { transaction ->
            val podcast = transaction.get(podcastRef).toObject(Podcast::class.java)
                ?: throw IllegalArgumentException("Podcast not found.")

            // The flag is set inside the map lambda and checked afterwards; the exception aborts
            // the transaction before any write.
            var episodeFound = false
            val updatedEpisodes = podcast.episodes.map { episode ->
                if (episode.id == episodeId) {
                    episodeFound = true
                    // Publishing keeps an earlier publishedAt and sets now only when none is
                    // stored; unpublishing leaves publishedAt unchanged.
                    episode.copy(
                        isPublished = published,
                        publishedAt = if (published) episode.publishedAt.takeIf { it > 0L } ?: now else episode.publishedAt,
                        updatedAt = now
                    )
                } else {
                    episode
                }
            }
            if (!episodeFound) throw IllegalArgumentException("Episode not found.")

            transaction.update(
                podcastRef,
                mapOf(
                    "episodes" to updatedEpisodes,
                    "updatedAt" to now
                )
            )
            null
        }.await()
    }

    /**
     * An unknown episodeId leaves the list as it was, but updatedAt and episodeCount are still
     * written.
     */
    suspend fun deleteEpisode(podcastId: String, episodeId: String) {
        requireOwner(podcastId)

        val podcastRef = db.collection(COLLECTION_PODCASTS).document(podcastId)
        db.runTransaction { transaction ->
            val podcast = transaction.get(podcastRef).toObject(Podcast::class.java)
                ?: throw IllegalArgumentException("Podcast not found.")

            // Removes every entry with this id, duplicates included.
            val updatedEpisodes = podcast.episodes.filterNot { it.id == episodeId }

            transaction.update(
                podcastRef,
                mapOf(
                    "episodes" to updatedEpisodes,
                    "episodeCount" to updatedEpisodes.size,
                    "updatedAt" to System.currentTimeMillis()
                )
            )
            null
        }.await()
    }

    /**
     * A signed-out user, a blank id and a failed read all return false, so an error reads as not
     * following.
     */
    suspend fun isFollowingPodcast(podcastId: String): Boolean {
        val uid = auth.currentUser?.uid ?: return false
        if (podcastId.isBlank()) return false

        return try {
            db.collection(COLLECTION_USERS)
                .document(uid)
                .collection(COLLECTION_PODCAST_FOLLOWS)
                .document(podcastId)
                .get()
                .await()
                .exists()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Throws IllegalStateException when signed out and IllegalArgumentException for a blank id, a
     * missing show or one that is not PUBLISHED.
     */
    suspend fun followPodcast(podcastId: String) {
        val uid = requireSignedInUser()
        require(podcastId.isNotBlank()) { "Podcast ID is required." }

        val podcast = getPodcast(podcastId)
            ?: throw IllegalArgumentException("Podcast not found.")
        // The status check uses a read made before the transaction, so it is not repeated inside
        // it.
        require(podcast.status == STATUS_PUBLISHED) { "Only published podcasts can be followed." }

        val followRef = db.collection(COLLECTION_USERS)
            .document(uid)
            .collection(COLLECTION_PODCAST_FOLLOWS)
            .document(podcastId)
        val podcastRef = db.collection(COLLECTION_PODCASTS).document(podcastId)

        // Reads come before writes because Firestore transactions require it. The follow document
        // is always rewritten, refreshing its followedAt. followerCount rises only on the first
        // follow, so a repeated follow never counts twice. The block may re-run if the documents
        // change concurrently.
        db.runTransaction { transaction ->
            val alreadyFollowing = transaction.get(followRef).exists()
            transaction.set(followRef, mapOf("podcastId" to podcastId, "followedAt" to System.currentTimeMillis()))
            if (!alreadyFollowing) {
                // update fails if the podcast document no longer exists, which aborts the whole
                // transaction, the follow write included.
                transaction.update(podcastRef, "followerCount", FieldValue.increment(1))
                transaction.update(podcastRef, "updatedAt", System.currentTimeMillis())
            }
            null
        }.await()
    }

    /**
     * Unlike followPodcast there is no status check, so a show can be unfollowed in any status.
     */
    suspend fun unfollowPodcast(podcastId: String) {
        val uid = requireSignedInUser()
        require(podcastId.isNotBlank()) { "Podcast ID is required." }

        val followRef = db.collection(COLLECTION_USERS)
            .document(uid)
            .collection(COLLECTION_PODCAST_FOLLOWS)
            .document(podcastId)
        val podcastRef = db.collection(COLLECTION_PODCASTS).document(podcastId)

        db.runTransaction { transaction ->
            val podcastExists = transaction.get(podcastRef).exists()
            // When the user was not following, nothing is written and followerCount stays
            // unchanged.
            if (transaction.get(followRef).exists()) {
                transaction.delete(followRef)
                if (podcastExists) {
                    transaction.update(podcastRef, "followerCount", FieldValue.increment(-1))
                    transaction.update(podcastRef, "updatedAt", System.currentTimeMillis())
                }
            }
            null
        }.await()
    }

    suspend fun getFollowedPodcastIds(): Set<String> {
        val uid = auth.currentUser?.uid ?: return emptySet()

        return try {
            // Returns follow document ids, which followPodcast sets to the podcast id; a failed
            // read gives an empty set.
            db.collection(COLLECTION_USERS)
                .document(uid)
                .collection(COLLECTION_PODCAST_FOLLOWS)
                .get()
                .await()
                .documents
                .map { it.id }
                .toSet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    /**
     * Returns silently when signed out or when either id is blank.
     */
    suspend fun savePlaybackProgress(
        podcastId: String,
        episodeId: String,
        positionMs: Long,
        durationMs: Long
    ) {
        val uid = auth.currentUser?.uid ?: return
        if (podcastId.isBlank() || episodeId.isBlank()) return

        // Negative inputs are clamped to 0. Example: durationMs 60000 gives a threshold of 57000,
        // so positionMs 57000 is completed and 56999 is not; a duration of 0 is never completed.
        val safePositionMs = positionMs.coerceAtLeast(0L)
        val safeDurationMs = durationMs.coerceAtLeast(0L)
        // An episode counts as completed once 95% of it has been played.
        val progress = PodcastProgress(
            podcastId = podcastId,
            episodeId = episodeId,
            positionMs = safePositionMs,
            durationMs = safeDurationMs,
            completed = safeDurationMs > 0L && safePositionMs >= (safeDurationMs * 0.95).toLong(),
            updatedAt = System.currentTimeMillis()
        )

        // set overwrites the one progress document per user and episode, so only the latest
        // position is kept.
        db.collection(COLLECTION_USERS)
            .document(uid)
            .collection(COLLECTION_PODCAST_PROGRESS)
            .document(progressDocumentId(podcastId, episodeId))
            .set(progress)
            .await()
    }

    suspend fun getPlaybackProgress(podcastId: String, episodeId: String): PodcastProgress? {
        val uid = auth.currentUser?.uid ?: return null
        if (podcastId.isBlank() || episodeId.isBlank()) return null

        return try {
            // A failed read returns null, the same as having no saved progress.
            db.collection(COLLECTION_USERS)
                .document(uid)
                .collection(COLLECTION_PODCAST_PROGRESS)
                .document(progressDocumentId(podcastId, episodeId))
                .get()
                .await()
                .toObject(PodcastProgress::class.java)
        } catch (_: Exception) {
            null
        }
    }

    suspend fun getContinueListening(): List<PodcastProgress> {
        val uid = auth.currentUser?.uid ?: return emptyList()

        return try {
            // Every progress document is downloaded, and the completed and never-started (position
            // 0) entries are filtered out on the client, keeping the most recent first.
            db.collection(COLLECTION_USERS)
                .document(uid)
                .collection(COLLECTION_PODCAST_PROGRESS)
                .orderBy("updatedAt", Query.Direction.DESCENDING)
                .get()
                .await()
                .documents
                .mapNotNull { it.toObject(PodcastProgress::class.java) }
                .filter { !it.completed && it.positionMs > 0L }
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun clearPlaybackProgress(podcastId: String, episodeId: String) {
        val uid = auth.currentUser?.uid ?: return

        // Returns silently when signed out; unlike the progress reads, a failed delete propagates
        // to the caller.
        db.collection(COLLECTION_USERS)
            .document(uid)
            .collection(COLLECTION_PODCAST_PROGRESS)
            .document(progressDocumentId(podcastId, episodeId))
            .delete()
            .await()
    }

    /**
     * Only blank ids are checked here; there is no sign-in or owner check before the play is
     * counted.
     */
    suspend fun recordEpisodePlay(podcastId: String, episodeId: String) {
        if (podcastId.isBlank() || episodeId.isBlank()) return

        val podcastRef = db.collection(COLLECTION_PODCASTS).document(podcastId)
        val now = System.currentTimeMillis()

        // A missing show or episode ends the transaction with null and no writes.
        db.runTransaction { transaction ->
            val podcast = transaction.get(podcastRef).toObject(Podcast::class.java)
                ?: return@runTransaction null
            var episodeFound = false

            // Example: an episode at playCount 4 becomes 5 and totalPlays 120 becomes 121, both in
            // one transaction.
            val updatedEpisodes = podcast.episodes.map { episode ->
                if (episode.id == episodeId) {
                    episodeFound = true
                    episode.copy(playCount = episode.playCount + 1L, updatedAt = now)
                } else {
                    episode
                }
            }
            if (!episodeFound) return@runTransaction null

            // totalPlays is incremented on the server, while the episode's playCount is computed
            // from the list read inside this transaction.
            transaction.update(
                podcastRef,
                mapOf(
                    "episodes" to updatedEpisodes,
                    "totalPlays" to FieldValue.increment(1),
                    "updatedAt" to now
                )
            )
            null
        }.await()
    }

    /**
     * Throws IllegalArgumentException on the first failing rule. Example: HYBRID with
     * subscriptionPriceCents 0 fails, while FREE passes whatever its price.
     */
    private fun validatePodcast(podcast: Podcast) {
        require(podcast.title.isNotBlank()) { "Podcast title is required." }
        require(podcast.description.isNotBlank()) { "Podcast description is required." }
        require(podcast.industry.isNotBlank()) { "Podcast industry is required." }
        require(podcast.audienceAgeGroup in setOf(AUDIENCE_ALL_AGES, AUDIENCE_13_PLUS, AUDIENCE_18_PLUS)) { "Invalid audience age group." }
        require(podcast.accessType in setOf(ACCESS_FREE, ACCESS_PAID, ACCESS_HYBRID)) { "Invalid podcast access type." }

        if (podcast.accessType == ACCESS_PAID || podcast.accessType == ACCESS_HYBRID) {
            require(podcast.subscriptionPriceCents > 0L) { "Paid podcasts require a subscription price." }
        }
    }

    /**
     * Episode access allows only FREE and PAID, so HYBRID is rejected here even though shows
     * accept it.
     */
    private fun validateEpisode(episode: Episode) {
        require(episode.title.isNotBlank()) { "Episode title is required." }
        require(episode.mediaType in setOf("AUDIO", "VIDEO")) { "Episode media type must be AUDIO or VIDEO." }
        require(episode.accessType in setOf(ACCESS_FREE, ACCESS_PAID)) { "Episode access type must be FREE or PAID." }
    }

    /**
     * Throws IllegalStateException when signed out, IllegalArgumentException when the show is
     * missing or owned by someone else, and IOException when the read fails; each call costs one
     * document read.
     */
    private suspend fun requireOwner(podcastId: String) {
        val uid = requireSignedInUser()

        val podcast = getPodcast(podcastId)
            ?: throw IllegalArgumentException("Podcast not found.")

        require(podcast.creatorUid == uid) {
            "Only the podcast owner can modify this show."
        }
    }

    private fun requireSignedInUser(): String {
        // Returns the current uid or throws IllegalStateException, which is not an
        // IllegalArgumentException.
        return auth.currentUser?.uid
            ?: throw IllegalStateException("Authentication required.")
    }

    private fun progressDocumentId(podcastId: String, episodeId: String): String {
        // Example: podcastId "p1" and episodeId "e9" give the document id "p1_e9".
        return "${podcastId}_${episodeId}"
    }
}
