/*
 * Holds one user record read from Firestore. Every parameter has a default, so a no-argument
 * constructor exists for deserialization, and stored fields not declared here are ignored. A
 * missing lastSeen or createdAt takes the clock at construction.
 */
package com.raltefen

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class MFAHUser(
    val uid: String = "",
    val email: String = "",
    val displayName: String = "",
    val displayNameLower: String = "",
    val discoverable: Boolean = false,
    val artistName: String = "",
    val photoUrl: String = "",
    val bio: String = "",
    val phone: String = "",
    val fcmToken: String = "",
    val mfahUserId: String = "",
    val role: String = "member",
    val premium: Boolean = false,
    val online: Boolean = true,
    val lastSeen: Long = System.currentTimeMillis(),
    val createdAt: Long = System.currentTimeMillis(),
    val metadata: Map<String, Any> = emptyMap()
)
