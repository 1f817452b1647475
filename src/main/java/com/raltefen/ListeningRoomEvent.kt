/*
 * Holds one listening-room event. Every property has a default, so an instance can be built with
 * no arguments, with status starting as scheduled and createdAt set to the construction time.
 */
package com.raltefen

data class ListeningRoomEvent(
    val roomId: String = "",
    val roomName: String = "",
    val roomTopic: String = "",
    val creatorId: String = "",
    val creatorName: String = "",
    val eventTime: String = "",
    val posterText: String = "",
    val status: String = "scheduled",
    val agoraChannelName: String = "",
    val isPrivate: Boolean = false,
    val isDiscoverable: Boolean = true,
    val allowJoinRequests: Boolean = true,
    val accessType: String = "Public",
    val password: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
