/*
 * Immutable record of one creator-uploaded episode: its series and season placement, media links,
 * rating and warnings, moderation state, publish and premium flags, counters, and streaming and
 * offline rights; every property has a default, so it can be built with no arguments.
 */
package com.raltefen

/**
 * streamAllowed defaults to rightsConfirmed, so CreatorEpisode(rightsConfirmed = true) streams
 * unless streamAllowed is passed, but copy(rightsConfirmed = true) keeps the old streamAllowed.
 */
data class CreatorEpisode(
    val id: Int = 0,
    val ownerUid: String = "",
    val seriesId: Int = 0,
    val seasonNumber: Int = 0,
    val seasonId: Int = 0,
    val episodeNumber: Int = 0,
    val title: String = "",
    val description: String = "",
    val thumbnailUrl: String = "",
    val videoUrl: String = "",
    val duration: String = "",
    val contentRating: String = "",
    val contentWarnings: List<String> = emptyList(),
    val isAgeRestricted: Boolean = false,
    val rightsConfirmed: Boolean = false,
    val moderationStatus: MfahModerationStatus = MfahModerationStatus.PENDING,
    val moderationReason: String? = null,
    val isPublished: Boolean = false,
    val isPremium: Boolean = false,
    val viewCount: Long = 0,
    val publishedDate: String = "",
    val watchProgress: Int = 0,
    val streamAllowed: Boolean = rightsConfirmed,
    val offlineDownloadAllowed: Boolean = false,
    val offlineRightsBasis: String = "",
    val offlineRightsVerified: Boolean = false
)
