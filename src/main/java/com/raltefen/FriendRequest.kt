/*
 * Describes one friend request between two users; every field has a default, and status starts as
 * "pending".
 */
package com.raltefen

data class FriendRequest(
    val requestId: String = "",
    val fromUserId: String = "",
    val toUserId: String = "",
    val fromUserName: String = "",
    val toUserName: String = "",
    val status: String = "pending",
    val createdAt: Long = 0L
)
