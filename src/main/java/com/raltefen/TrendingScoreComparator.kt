/*
 * Orders podcasts by trendingScore, highest first, by swapping compareValues arguments.
 */
package com.raltefen

class TrendingScoreComparator : Comparator<Podcast> {
    override fun compare(a: Podcast, b: Podcast): Int = compareValues(b.trendingScore, a.trendingScore)
}
