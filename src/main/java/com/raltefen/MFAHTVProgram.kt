/*
 * Immutable listing entry for one channel, with start and end times in UTC milliseconds.
 */
package com.raltefen

data class MFAHTVProgram(
    val channelId: String,
    val title: String,
    val startsAtUtcMillis: Long,
    val endsAtUtcMillis: Long,
    val description: String = "",
    val rating: String = "",
    val captions: Boolean = false
)
