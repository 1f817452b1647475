package com.raltefen

/**
 * Most recently featured first.
 */
class FeaturedPodcastsNewestFirst : Comparator<Podcast> {
    /**
     * Swapping a and b sorts larger featuredAt values first.
     */
    override fun compare(a: Podcast, b: Podcast): Int = compareValues(b.featuredAt, a.featuredAt)
}
