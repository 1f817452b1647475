/*
 * Holds one chat message; every field but createdAt may be null.
 */
package com.raltefen

class ChatMessage(
    val id: String?, val fromUserId: String?, val toUserId: String?,
    val message: String?, val createdAt: Long
)
