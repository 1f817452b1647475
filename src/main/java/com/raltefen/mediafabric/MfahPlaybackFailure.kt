/*
 * Describes a playback failure; the defaults make it non-retryable, with no retry delay, ids or
 * cause.
 */
package com.raltefen.mediafabric

data class MfahPlaybackFailure(
    val code: String,
    val category: String,
    val message: String,
    val retryable: Boolean = false,
    val retryAfterMs: Long? = null,
    val assetId: String? = null,
    val sourceId: String? = null,
    val cause: Throwable? = null,
)
