/*
 * Orders podcasts by createdAt, newest first, via swapped compareValues arguments.
 */
package com.raltefen

/** Newest-first. */
class IndustryPodcastsNewestFirst : Comparator<Podcast> {
    override fun compare(a: Podcast, b: Podcast): Int = compareValues(b.createdAt, a.createdAt)
}
