/*
 * Carries one playback manifest as immutable data: identifiers, issue and expiry times, content
 * and its candidate sources.
 */
package com.raltefen.mediafabric

/**
 * Lease, continuity, telemetry and signature default to null, and policy defaults to an
 * MfahPlaybackPolicy with all its default values.
 */
data class MfahPlaybackManifest(
    val protocolVersion: Int = 1,
    val manifestVersion: Int = 1,
    val manifestId: String,
    val playbackSessionId: String,
    val assetId: String,
    val assetRevision: Long = 1,
    val issuedAt: Long,
    val expiresAt: Long,
    val lease: MfahPlaybackLease? = null,
    val content: MfahPlaybackContent,
    val sources: List<MfahPlaybackSource>,
    val policy: MfahPlaybackPolicy = MfahPlaybackPolicy(),
    val continuity: MfahContinuity? = null,
    val telemetry: MfahTelemetryDescriptor? = null,
    val signature: MfahManifestSignature? = null,
)
