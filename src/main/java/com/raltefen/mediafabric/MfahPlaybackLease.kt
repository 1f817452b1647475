/*
 * Holds a playback lease id with its expiry and refresh times.
 */
package com.raltefen.mediafabric

data class MfahPlaybackLease(
    val leaseId: String,
    val expiresAt: Long,
    val refreshAfter: Long,
)
