package com.raltefen

import kotlinx.serialization.Serializable

/** A titled list of albums (new releases); read as one catalogue section. */
class MfaNamedList(val title: String, val items: List<MfaAlbum>) : List<MfaDashboardData> by listOf(MfaDashboardData(title = title, albums = items))

/** Name/value picker entries (genres, moods) as the catalogue server sends them. */
@Serializable
data class MfaNamedListResponse(val items: List<Item> = emptyList()) {
    @Serializable
    data class Item(val name: String, val value: String)
}
