/*
 * Describes a user profile; every property has a default, so Kotlin also generates a no-argument
 * constructor.
 */
package com.raltefen

data class FriendUser(
    val uid: String = "",
    val displayName: String = "",
    val email: String = "",
    val photoUrl: String = "",
    val bio: String = "",
    val searchableName: String = "",
    val createdAt: Long = 0L
)
