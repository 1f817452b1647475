/*
 * Holds one friend's name, user id, bio and status.
 */
package com.raltefen

data class FriendItem(
    val name: String,
    val userId: String,
    val bio: String,
    val status: String,
)
