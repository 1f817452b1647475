/*
 * Data holder for a room, where every field has a default and createdAt is stamped at
 * construction.
 */
package com.raltefen

data class MFAHRoom(
    val id: String = "",
    val title: String = "",
    val artistName: String = "",
    val currentTrack: String = "",
    val live: Boolean = true,
    val listenerCount: Long = 0,
    val createdAt: Long = System.currentTimeMillis()
)
