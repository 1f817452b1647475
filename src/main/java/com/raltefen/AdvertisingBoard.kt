package com.raltefen

import com.google.firebase.firestore.FirebaseFirestore

/**
 * Sponsored campaigns for Reels: published, approved commercials in `creatorCinema` placed in REELS.
 */
object AdvertisingBoard {
    suspend fun campaigns(): List<AdvertisingCampaign> = CreatorStudioRepository.await(
        FirebaseFirestore.getInstance().collection("creatorCinema")
            .whereEqualTo("isPublished", true)
            .whereEqualTo("kind", "COMMERCIAL")
            .get()
    ).documents.mapNotNull { document ->
        val data = document.data ?: return@mapNotNull null
        val metadata = data["metadata"] as? Map<*, *> ?: emptyMap<String, Any?>()
        val assets = data["assets"] as? Map<*, *> ?: emptyMap<String, Any?>()
        fun text(map: Map<*, *>, key: String) = map[key]?.toString().orEmpty()
        // Only campaigns that passed moderation and were placed in Reels are shown.
        if (data["status"] != "PUBLISHED" || data["moderationStatus"] != "APPROVED" || metadata["placement"] != "REELS") {
            return@mapNotNull null
        }
        AdvertisingCampaign(
            document.id, text(metadata, "campaignName"), text(metadata, "advertiser"),
            text(assets, "artwork"), text(assets, "media"), text(metadata, "destination")
        )
    }
}
