package com.raltefen

/**
 * One season of a CreatorSeries; every property has a default.
 */
data class CreatorSeason(
    val id: Int = 0,
    val seasonNumber: Int = 0,
    val title: String = "",
    val description: String = "",
    val posterUrl: String = "",
    val bannerUrl: String = "",
    val episodes: List<CreatorEpisode> = emptyList()
)
