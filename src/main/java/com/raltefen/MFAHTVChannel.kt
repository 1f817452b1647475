package com.raltefen

/**
 * A channel entry in the TV guide.
 */
data class MFAHTVChannel(
    val id: String,
    val name: String,
    val callSign: String,
    val virtualChannel: String,
    val market: String,
    val network: String,
    val national: Boolean,
    val logoUrl: String?,
    val verifiedStreamUrl: String?,
    val officialWatchUrl: String?,
    val officialLinkLabel: String,
    val category: String = "Other",
    val guideVerified: Boolean = false
)
