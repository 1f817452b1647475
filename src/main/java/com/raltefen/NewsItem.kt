/*
 * Holds one news entry mapped from a Firestore document; every field has a default, so the class
 * can be built without arguments.
 */
package com.raltefen

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

data class NewsItem(
    @DocumentId
    val id: String = "", 
    
    val title: String = "",
    val category: String = "Global News", 
    val status: String = "",
    val body: String = "",
    val link: String = "",
    val image: String = "",
    @JvmField val isLive: Boolean = false,
    val updatedAt: Timestamp? = null,
    val viewerCount: Int = 0,
    @JvmField val isBreaking: Boolean = false,
    @JvmField val isTrending: Boolean = false
)
