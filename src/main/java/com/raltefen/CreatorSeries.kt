/*
 * Holds one creator-submitted series as an immutable value (metadata, moderation state, rights
 * flags, seasons and people), with every field defaulted so a new series starts as PENDING,
 * unpublished and without offline rights.
 */
package com.raltefen

/**
 * Because every parameter has a default, the JVM class also gets a no-argument constructor.
 * streamAllowed defaults to the rightsConfirmed value passed in, so CreatorSeries(rightsConfirmed
 * = true) can stream. copy(rightsConfirmed = true) keeps the old streamAllowed, because copy
 * passes the current value explicitly.
 */
data class CreatorSeries(
    val id: Int = 0,
    val ownerUid: String = "",
    val title: String = "",
    val creatorName: String = "",
    val studioName: String = "",
    val description: String = "",
    val posterUrl: String = "",
    val bannerUrl: String = "",
    val trailerUrl: String = "",
    val genre: String = "",
    val contentRating: String = "",
    val contentWarnings: List<String> = emptyList(),
    val isAgeRestricted: Boolean = false,
    val rightsConfirmed: Boolean = false,
    val moderationStatus: MfahModerationStatus = MfahModerationStatus.PENDING,
    val moderationReason: String? = null,
    val isPublished: Boolean = false,
    val year: String = "",
    val episodeCount: Int = 0,
    val viewCount: Long = 0,
    val rating: Float = 0f,
    val type: String = "",
    val category: String = "",
    val isPremium: Boolean = false,
    val isFeatured: Boolean = false,
    val isMfahOriginal: Boolean = false,
    val promoReelId: String = "",
    val seasons: List<CreatorSeason> = emptyList(),
    val streamAllowed: Boolean = rightsConfirmed,
    val offlineDownloadAllowed: Boolean = false,
    val offlineRightsBasis: String = "",
    val offlineRightsVerified: Boolean = false,
    val creators: List<CreatorPerson> = emptyList(),
    val cast: List<CreatorCastMember> = emptyList(),
    val biography: String = ""
)
