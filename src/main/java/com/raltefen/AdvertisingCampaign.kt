/*
 * Holds one advertising campaign's identity, display text, media and destination as plain strings.
 */
package com.raltefen

data class AdvertisingCampaign(
    val id: String,
    val title: String,
    val advertiser: String,
    val creative: String,
    val video: String,
    val destination: String
)
