/*
 * Turns one reel's raw Firestore field map into a Reel, checking the type of each field. Private
 * extension helpers read each key: an absent or null value yields a default, while a present value
 * of the wrong type throws IllegalArgumentException naming the key. The video URL and image URLs
 * are passed through MFAHVideoSourceResolver and ArchiveAssetLocations, and moderationStatus goes
 * through the enum's valueOf. Callers must be ready for decode to throw on any malformed document.
 */
package com.raltefen

object ReelDocumentMapper {
    /**
     * Three booleans also read older field names (artistVerified, ageRestricted, published) when
     * the current key is absent.
     */
    fun decode(id: String, data: Map<String, Any?>): Reel {
        require(id.isNotBlank()) { "id is missing" }
        // Resolved before the Reel is built, so any exception it raises stops decoding.
        val playbackUrl = MFAHVideoSourceResolver.requireDirectSource(data.optionalString("videoUrl"))
        // A missing status defaults to PENDING; valueOf below throws for any name that is not an
        // MfahModerationStatus constant.
        val moderation = data.optionalString("moderationStatus", "PENDING")
        return Reel(
            campaignId = data.optionalString("campaignId"),
            id = id,
            videoUrl = playbackUrl,
            thumbnailUrl = ArchiveAssetLocations.currentLocation(data.optionalString("thumbnailUrl")),
            caption = data.optionalString("caption"),
            hashtags = data.stringList("hashtags"),
            mentions = data.stringList("mentions"),
            creatorId = data.optionalString("creatorId"),
            creatorName = data.optionalString("creatorName"),
            creatorPhotoUrl = ArchiveAssetLocations.currentLocation(data.optionalString("creatorPhotoUrl")),
            soundId = data.optionalString("soundId"),
            soundTitle = data.optionalString("soundTitle"),
            soundArtist = data.optionalString("soundArtist"),
            soundArtwork = data.optionalString("soundArtwork"),
            soundSource = data.optionalString("soundSource", "MFAH_CATALOG"),
            soundUrl = data.optionalString("soundUrl"),
            soundStartMs = data.optionalLong("soundStartMs"),
            isArtistVerified = data.optionalBoolean("isArtistVerified", legacy = "artistVerified"),
            likesCount = data.optionalLong("likesCount"),
            commentsCount = data.optionalLong("commentsCount"),
            sharesCount = data.optionalLong("sharesCount"),
            savesCount = data.optionalLong("savesCount"),
            viewCount = data.optionalLong("viewCount"),
            visibility = data.optionalString("visibility", "private"),
            commentsAllowed = data.optionalBoolean("commentsAllowed", true),
            sharingAllowed = data.optionalBoolean("sharingAllowed", true),
            promotedContentType = data.optionalString("promotedContentType"),
            promotedContentId = data.optionalString("promotedContentId"),
            cta = data.optionalString("cta"),
            contentRating = data.optionalString("contentRating", "NR"),
            isAgeRestricted = data.optionalBoolean("isAgeRestricted", legacy = "ageRestricted"),
            rightsConfirmed = data.optionalBoolean("rightsConfirmed"),
            isPublished = data.optionalBoolean("isPublished", legacy = "published"),
            moderationStatus = MfahModerationStatus.valueOf(moderation),
            audioUrl = data.optionalString("audioUrl"),
            songTitle = data.optionalString("songTitle"),
            artistName = data.optionalString("artistName"),
            artistId = data.optionalString("artistId"),
            albumArtworkUrl = data.optionalString("albumArtworkUrl"),
            duration = data.optionalLong("duration"),
            createdAt = data.optionalLong("createdAt")
        )
    }

    /**
     * A string value is returned as is, even when empty; only an absent or null value falls back.
     */
    private fun Map<String, Any?>.optionalString(key: String, fallback: String = "") =
        this[key]?.let { it as? String ?: throw IllegalArgumentException("$key must be a string") } ?: fallback

    /**
     * Any Number is accepted and truncated by toLong, so 12.9 becomes 12; an absent or null value
     * gives 0.
     */
    private fun Map<String, Any?>.optionalLong(key: String) =
        this[key]?.let { (it as? Number ?: throw IllegalArgumentException("$key must be a number")).toLong() } ?: 0L

    /** Falls back to the legacy key only when the current key is absent from the document. */
    private fun Map<String, Any?>.optionalBoolean(key: String, default: Boolean = false, legacy: String = key) =
        (if (containsKey(key)) this[key] else this[legacy])
            ?.let { it as? Boolean ?: throw IllegalArgumentException("$key must be a boolean") } ?: default

    /**
     * Every element must be a String, so ["a", 1] throws instead of dropping the 1; an empty list
     * passes.
     */
    private fun Map<String, Any?>.stringList(key: String) =
        this[key]?.let { raw -> (raw as? List<*>)?.takeIf { list -> list.all { it is String } }?.map { it as String }
            ?: throw IllegalArgumentException("$key must be a string list") } ?: emptyList()
}
