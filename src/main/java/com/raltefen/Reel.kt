package com.raltefen

/**
 * Reel data model for the vertical video feed.
 */
data class Reel(
    // Campaign link
    val campaignId: String = "",

    val id: String = "",

    // Video
    val videoUrl: String = "",
    val thumbnailUrl: String = "",

    // Content
    val caption: String = "",
    val hashtags: List<String> = emptyList(),
    val mentions: List<String> = emptyList(),

    // Creator
    val creatorId: String = "",
    val creatorName: String = "",
    val creatorPhotoUrl: String = "",

    // Sound
    val soundId: String = "",
    val soundTitle: String = "",
    val soundArtist: String = "",
    val soundArtwork: String = "",
    val soundSource: String = "MFAH_CATALOG",
    val soundUrl: String = "",
    val soundStartMs: Long = 0L,
    val isArtistVerified: Boolean = false,

    // Engagement counters
    val likesCount: Long = 0L,
    val commentsCount: Long = 0L,
    val sharesCount: Long = 0L,
    val savesCount: Long = 0L,
    val viewCount: Long = 0L,

    // Per-user state
    val isLiked: Boolean = false,
    val isSaved: Boolean = false,
    val isFavorite: Boolean = false,
    val isFollowingCreator: Boolean = false,

    // Visibility and permissions
    val visibility: String = "public",
    val commentsAllowed: Boolean = true,
    val sharingAllowed: Boolean = true,

    // Promotion
    val promotedContentType: String = "",
    val promotedContentId: String = "",
    val cta: String = "",

    // Rating and moderation
    val contentRating: String = "NR",
    val isAgeRestricted: Boolean = false,
    val rightsConfirmed: Boolean = false,
    val isPublished: Boolean = true,
    val moderationStatus: MfahModerationStatus = MfahModerationStatus.APPROVED,

    // Track
    val audioUrl: String = "",
    val songTitle: String = "",
    val artistName: String = "",
    val artistId: String = "",
    val albumArtworkUrl: String = "",
    val duration: Long = 0L,

    val createdAt: Long = System.currentTimeMillis()
)
