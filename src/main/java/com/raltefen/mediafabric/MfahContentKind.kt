/*
 * Categories of playable content, with UNKNOWN for anything that fits none.
 */
package com.raltefen.mediafabric

enum class MfahContentKind {
    MOVIE,
    EPISODE,
    REEL,
    TRAILER,
    MUSIC_VIDEO,
    LIVE,
    AUDIO,
    CREATOR_VIDEO,
    COMMERCIAL,
    UNKNOWN,
}
