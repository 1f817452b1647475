/*
 * Holds a chat message read from Firestore, ignoring unknown fields, with accessors choosing
 * between paired content and time fields.
 */
package com.raltefen

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class MFAHMessage(
    val id: String = "",
    val roomId: String = "",
    val message: String = "",
    val text: String = "",
    val link: String = "",
    val mediaUri: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val senderPhotoUrl: String = "",
    val createdAt: Long = 0L,
    val timestamp: Long = 0L,
    val deleted: Boolean = false
) {
    fun fetchContent(): String {
        return when {
            message.isNotEmpty() -> message
            text.isNotEmpty() -> text
            else -> ""
        }
    }

    /**
     * Takes the first positive of createdAt then timestamp, e.g. 0 and 1700 gives 1700; with
     * neither set it returns the current clock, so calls can differ.
     */
    fun fetchTime(): Long {
        return when {
            createdAt > 0L -> createdAt
            timestamp > 0L -> timestamp
            else -> System.currentTimeMillis()
        }
    }
}
