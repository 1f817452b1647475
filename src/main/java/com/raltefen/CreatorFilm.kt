/*
 * Holds one creator film's metadata, moderation state, and streaming and offline rights as an
 * immutable record. Every property has a default, so a film can be built with no arguments.
 */
package com.raltefen

/**
 * Unless passed explicitly, streamAllowed copies the rightsConfirmed argument; copy() keeps the
 * current streamAllowed even when rightsConfirmed changes.
 */
data class CreatorFilm(
    val id: Int = 0,
    val ownerUid: String = "",
    val title: String = "",
    val creatorName: String = "",
    val studioName: String? = null,
    val description: String? = null,
    val posterUrl: String = "",
    val bannerUrl: String? = null,
    val trailerUrl: String? = null,
    val videoUrl: String = "",
    val duration: String? = null,
    val genre: String? = null,
    val contentRating: String? = null,
    val contentWarnings: List<String> = emptyList(),
    val isAgeRestricted: Boolean = false,
    val rightsConfirmed: Boolean = false,
    val moderationStatus: MfahModerationStatus = MfahModerationStatus.PENDING,
    val moderationReason: String? = null,
    val isPublished: Boolean = false,
    val promoReelId: String? = null,
    val isPremium: Boolean = false,
    val viewCount: Long = 0,
    val streamAllowed: Boolean = rightsConfirmed,
    val offlineDownloadAllowed: Boolean = false,
    val offlineRightsBasis: String = "",
    val offlineRightsVerified: Boolean = false
)
