/*
 * Immutable room media record; every field has a default, and uploadedAt takes the clock time when
 * each instance is built.
 */
package com.raltefen

data class RoomMedia(
    val mediaId: String = "",
    val roomId: String = "",
    val title: String = "",
    val type: String = "",
    val url: String = "",
    val uploadedBy: String = "",
    val uploadedAt: Long = System.currentTimeMillis()
)
