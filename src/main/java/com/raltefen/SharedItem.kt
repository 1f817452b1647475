/*
 * One video shared from one user to another; every field defaults to empty or zero.
 */
package com.raltefen

data class SharedItem(
    val shareId: String = "",
    val fromUserId: String = "",
    val toUserId: String = "",
    val videoId: String = "",
    val title: String = "",
    val thumbnailUrl: String = "",
    val sharedAt: Long = 0L
)
