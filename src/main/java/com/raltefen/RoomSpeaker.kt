/*
 * Immutable room speaker record; every field has a default, allowing speech and video but not
 * marked joined.
 */
package com.raltefen

data class RoomSpeaker(
    val speakerId: String = "",
    val roomId: String = "",
    val name: String = "",
    val role: String = "speaker",
    val canSpeak: Boolean = true,
    val canUseVideo: Boolean = true,
    val joined: Boolean = false
)
