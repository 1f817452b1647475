/*
 * Holds one podcast's creator, display text, discovery ranking, pricing, ad options, publication
 * status, counters and embedded episode list as one immutable value. Every parameter has a
 * default, so Kotlin also emits a no-argument constructor, and edits are made by copying.
 */
package com.raltefen

data class Podcast(
    val id: String = "",
    val creatorUid: String = "",
    val creatorName: String = "",

    // Core
    val host: String = "",
    val title: String = "",
    val description: String = "",
    val artworkUrl: String = "",
    val bannerUrl: String = "",
    val industry: String = "Other",

    // Discovery
    val categories: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    @JvmField val isFeatured: Boolean = false,
    val featuredAt: Long = 0,
    val trendingScore: Double = 0.0,

    // Audience & access
    val audienceAgeGroup: String = "ALL_AGES",
    @JvmField val isExplicit: Boolean = false,
    val accessType: String = "FREE",
    val subscriptionPriceCents: Long = 0,
    val currency: String = "USD",
    val platformFeePercent: Double = 0.0,

    // Ad settings
    val adsEnabled: Boolean = true,
    val allowPreRollAds: Boolean = true,
    val allowMidRollAds: Boolean = true,
    val allowPostRollAds: Boolean = true,

    // Status
    val status: String = "DRAFT",
    @JvmField val isPublished: Boolean = false,
    val episodeCount: Int = 0,
    val followerCount: Long = 0,
    val subscriberCount: Long = 0,
    val totalPlays: Long = 0,

    val episodes: List<Episode> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
