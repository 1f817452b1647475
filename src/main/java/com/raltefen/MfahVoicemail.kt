/*
 * Holds one voicemail entry as an immutable value, with two flags derived from its fields rather
 * than stored.
 */
package com.raltefen

data class MfahVoicemail(
    val id: String,
    val from: String,
    val duration: Int,
    val timestamp: Long,
    val audioUrl: String,
    val isRead: Boolean,
    val transcript: String = "",
    val transcriptionStatus: String = "pending",
    val messageType: String = "voicemail",
    val callerName: String = "",
    val conversationId: String = "",
    val isSpam: Boolean = false
) {
    /**
     * A transcript of only whitespace counts as absent.
     */
    val hasTranscript: Boolean get() = transcript.isNotBlank()
    val isNew: Boolean get() = !isRead
}
