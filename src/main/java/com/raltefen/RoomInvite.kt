package com.raltefen

// Room invite
data class RoomInvite(
    val inviteId: String = "",
    val roomId: String = "",
    val recipientName: String = "",
    val recipientPhone: String = "",
    val recipientEmail: String = "",
    val sentVia: String = "",
    val status: String = "sent",
    val sentAt: Long = System.currentTimeMillis(),
    val acceptedAt: Long = 0L,
    val joinedAt: Long = 0L
)
