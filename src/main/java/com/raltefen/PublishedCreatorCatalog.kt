/*
 * Keeps the published creator films and series loaded from Firestore as in-memory lists. refresh
 * queries the creatorCinema collection and wraps each document in a Row that reads ids, kinds,
 * parent links, metadata and assets. It keeps only rows that pass every listing check, then builds
 * films from movie rows and series from sitcom and microdrama rows. Seasons and episodes are
 * gathered from the same row set by parent id, and both lists are replaced on each call.
 */
package com.raltefen

import com.google.firebase.firestore.FirebaseFirestore

object PublishedCreatorCatalog {
    /**
     * Volatile so that a list assigned by refresh on one thread is seen by readers on other
     * threads.
     */
    @Volatile
    var films: List<CreatorFilm> = emptyList()
        private set

    @Volatile
    var series: List<CreatorSeries> = emptyList()
        private set

    suspend fun refresh() {
        // A document with no data, or whose Row constructor throws because its id is missing or
        // not a number, is dropped here rather than failing the whole refresh. The checks compare
        // exact values, so a string "true" for rightsVerified fails and ids below 1,000,001 are
        // excluded.
        val rows = CreatorStudioRepository.await(
            FirebaseFirestore.getInstance()
                .collection("creatorCinema")
                .whereEqualTo("isPublished", true)
                .get()
        ).documents.mapNotNull { document ->
            runCatching { Row(document.data ?: return@runCatching null) }.getOrNull()
        }.filter { row ->
            // Only creator content that passed moderation and rights checks is listed.
            row.id >= 1_000_001 &&
                row.data["status"] == "PUBLISHED" &&
                row.data["moderationStatus"] == "APPROVED" &&
                row.data["rightsVerified"] == true &&
                row.data["streamAllowed"] == true
        }
        // films is assigned before series, so a reader between the two assignments can see new
        // films together with the previous series.
        films = rows.filter { it.kind == "MOVIE" }.map { row ->
            CreatorFilm(
                id = row.id,
                ownerUid = row.owner,
                title = row.text("title"),
                creatorName = row.text("creatorName"),
                studioName = row.text("studio"),
                description = row.text("description"),
                posterUrl = row.asset("artwork"),
                bannerUrl = row.asset("backdrop"),
                trailerUrl = row.asset("trailer"),
                videoUrl = row.asset("media"),
                duration = row.text("runtime"),
                genre = row.text("genre"),
                contentRating = row.rating,
                contentWarnings = row.advisories,
                isPublished = true,
                moderationStatus = MfahModerationStatus.APPROVED,
                rightsConfirmed = true,
                streamAllowed = true,
            )
        }
        // A season attaches to a show through parentContentId, and an episode attaches to a season
        // the same way. Seasons without a listed show, and episodes without a listed season,
        // appear nowhere.
        series = rows.filter { it.kind == "SITCOM" || it.kind == "MICRODRAMA" }.map { show ->
            val seasons = rows.filter { it.kind == "SEASON" && it.parent == show.id }.map { seasonRow ->
                val seasonNumber = seasonRow.text("seasonNumber").toIntOrNull() ?: 0
                // A missing or non-integer seasonNumber becomes 0; for example "2.0" fails
                // toIntOrNull. The same number is copied into every episode of the season.
                CreatorSeason(
                    id = seasonRow.id,
                    seasonNumber = seasonNumber,
                    title = seasonRow.text("title"),
                    description = seasonRow.text("description"),
                    posterUrl = seasonRow.asset("artwork"),
                    episodes = rows.filter { it.kind == "EPISODE" && it.parent == seasonRow.id }.map { episodeRow ->
                        CreatorEpisode(
                            id = episodeRow.id,
                            ownerUid = episodeRow.owner,
                            seriesId = show.id,
                            seasonNumber = seasonNumber,
                            seasonId = seasonRow.id,
                            episodeNumber = episodeRow.text("episodeNumber").toIntOrNull() ?: 0,
                            title = episodeRow.text("title"),
                            description = episodeRow.text("description"),
                            thumbnailUrl = episodeRow.asset("artwork").ifBlank { show.asset("artwork") },
                            videoUrl = episodeRow.asset("media"),
                            duration = episodeRow.text("runtime"),
                            contentRating = episodeRow.rating,
                            contentWarnings = episodeRow.advisories,
                            isPublished = true,
                            moderationStatus = MfahModerationStatus.APPROVED,
                            rightsConfirmed = true,
                            streamAllowed = true,
                        )
                    }
                )
            }
            // episodeCount sums the episodes of all seasons, so seasons with 3 and 5 episodes give
            // 8.
            CreatorSeries(
                id = show.id,
                ownerUid = show.owner,
                title = show.text("title"),
                creatorName = show.text("creatorName"),
                studioName = show.text("studio"),
                description = show.text("description"),
                posterUrl = show.asset("artwork"),
                bannerUrl = show.asset("backdrop"),
                trailerUrl = show.asset("trailer"),
                genre = show.text("genre"),
                contentRating = show.rating,
                contentWarnings = show.advisories,
                isPublished = true,
                moderationStatus = MfahModerationStatus.APPROVED,
                rightsConfirmed = true,
                type = show.kind,
                category = show.text("category"),
                seasons = seasons,
                episodeCount = seasons.sumOf { it.episodes.size },
                streamAllowed = true,
                isFeatured = false
            )
        }
    }

    private class Row(val data: Map<String, Any?>) {
        /**
         * Throws when id is absent or not a number, which makes refresh skip the row; a fractional
         * id is truncated by toInt.
         */
        val id = (data["id"] as Number).toInt()
        /**
         * A missing kind or ownerUid becomes the string "null", and that kind matches no filter in
         * refresh.
         */
        val kind = data["kind"].toString()
        val owner = data["ownerUid"].toString()
        /**
         * A row without a numeric parentContentId gets 0, which no listed id can equal.
         */
        val parent = (data["parentContentId"] as? Number)?.toInt() ?: 0
        @Suppress("UNCHECKED_CAST")
        val metadata = data["metadata"] as? Map<String, Any?> ?: emptyMap()
        fun text(key: String) = metadata[key]?.toString().orEmpty()
        /**
         * Assets come from the top-level assets map rather than from metadata; a missing map or
         * key gives "".
         */
        fun asset(key: String) = (data["assets"] as? Map<*, *>)?.get(key)?.toString().orEmpty()
        /**
         * For example, rating "PG" with ratingVerified true gives "PG • verified classification",
         * while a blank rating without verification gives "NOT RATED • creator supplied".
         */
        val rating get() = text("rating").ifBlank { "NOT RATED" } + if (data["ratingVerified"] == true) " • verified classification" else " • creator supplied"
        /**
         * Entries that are not strings are skipped, and a missing list gives an empty list.
         */
        val advisories get() = (metadata["advisories"] as? List<*>)?.mapNotNull { it as? String }.orEmpty()
    }
}
